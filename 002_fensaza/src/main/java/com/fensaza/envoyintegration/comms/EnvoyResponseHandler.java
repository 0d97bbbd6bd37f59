package com.fensaza.envoyintegration.comms;

import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.fensaza.engine.auth.fjcloud.CloudResponseHandler;

import java.io.File;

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

}
