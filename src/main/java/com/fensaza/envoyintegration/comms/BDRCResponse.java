/*
 * Carries the outcome of a cloud request: a code, a message, a success flag and the elapsed time.
 * The code is either an HTTP status or one of the 7xx values for failures detected on the client
 * side. A new response has success false and time -1 until a caller sets them.
 */
package com.fensaza.envoyintegration.comms;

public class BDRCResponse {

	// These are not the HTTP responses.
	public static final int NO_RESPONSE = 700;
	public static final int MISSING_FILES_FOR_UPLOAD = 710;
	public static final int UPLOAD_CANCELLED = 720;
	public static final int MAX_RETRIES = 730;
	public static final int CANNOT_CONNECT_TO_CLOUD = 740;
	public static final int NO_PARENT_PROJECT_OR_WORKFLOW = 750;
	public static final int IO_EXCEPTION = 760;
	
	// http responses
	public static final int SUCCESS = 200;
	public static final int BAD_REQUEST = 400;
	public static final int FORBIDDEN = 403;
	
	// properties of this class
	public int responseCode = NO_RESPONSE;
	public String responseMsg = "";
	public boolean success = false;
	public long timeToExecute = -1;
	
	public BDRCResponse(int code, String msg){
		super();
		responseCode = code;
		responseMsg = msg;
	}
	
	/**
	 * Copies all four fields, which lets a subclass be built from a plain response, as the upload
	 * response does.
	 */
	public BDRCResponse(BDRCResponse another){
		super();
		responseCode = another.responseCode;
		responseMsg = another.responseMsg;
		success = another.success;
		timeToExecute = another.timeToExecute;
	}
}
