/*
 * Extends the cloud response with the uploaded object and two upload-specific codes, FOUND (999)
 * and UPLOAD_SUCCESS (204).
 */
package com.fensaza.envoyintegration.comms;

import com.fensaza.envoyintegration.AbstractEnvoyObject;

public class BDRCResponseFileUpload extends BDRCResponse {

	public static final int FOUND = 999;
	public static final int UPLOAD_SUCCESS = 204;
	public AbstractEnvoyObject uploadedFile;

	public BDRCResponseFileUpload(int code, String msg){
		super(code, msg);
	}
	
	// copy constructor
	public BDRCResponseFileUpload(BDRCResponse another){
		super(another);
	}
}
