package com.fensaza.envoyintegration.comms;

import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.fensaza.cloudintegration.comms.CloudResponseHandler;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

public class EnvoyResponseHandler extends CloudResponseHandler {

	boolean isDownloadRequest=false;
	
	/**
	 * For example, user.home "C:\Home" gives "C:/Home/Downloads/EnvoyDownloads/", with forward
	 * slashes on every platform.
	 */
	private final String saveDir = new String(System.getProperty("user.home")).replace("\\", "/")+"/Downloads/EnvoyDownloads/";
	private final String zipFileName="envoyZip.zip";
	
	private File dlFile;
	
    public EnvoyResponseHandler(CloudAuthInfo cloudAuthInfo) {
        super(cloudAuthInfo);
    }

    protected boolean handle200() {
    	// nothing to do on a successful response
    	return true;
    }

    /**
     * A BD Research Cloud sign-in reply: true on 200, leaving the body unread for the caller, and
     * the cloud error code cleared; otherwise a user message and the HTTP code as the error code.
     */
    public boolean handleLoginNetworkResponse(HttpsURLConnection con) {
    	int code = -1;
    	try {
    		code = con.getResponseCode();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	if (code == HttpsURLConnection.HTTP_OK) {
    		authInfo.setCloudErrorCode(null);
    		return true;
    	}
    	handleNetworkResponse(con);
    	if (!authInfo.hasErrorMessage()) {
    		authInfo.appendToUserMessage((code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_BAD_REQUEST)
    				? "Your username and/or password is incorrect. Please check your credentials and try again."
    				: "Sign-in failed. (code " + code + ")");
    	}
    	authInfo.setCloudErrorCode(Integer.toString(code));
    	return false;
    }

}
