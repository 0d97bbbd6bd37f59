/*
 * Holds cloud connection settings in a lazily created singleton. The defaults of 3 retries, a
 * 10000 timeout and showAllFiles off are overridden once, on the first getInstance, from the
 * application's "BDRC" preferences element.
 */
package com.fensaza.envoyintegration.comms;

import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.xml.SElement;

public class BDRCPrefs {

	private static BDRCPrefs instance;
	private int maxNumRetries = 3;
	private int connectionTimeout = 10000;
	private boolean showAllFiles = false;

	private BDRCPrefs() {
		readBDRCPrefs();
	}

	public static BDRCPrefs getInstance() {
		if(instance == null){
			instance = new BDRCPrefs();
		}
		return instance;
	}

	public int getMaxNumRetries() {
		return maxNumRetries;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	public boolean showAllFiles(){
		return showAllFiles;
	}
	
	public void setConnectionTimeout(int timeout){
		connectionTimeout = timeout;
	}

	private void readBDRCPrefs(){
		SElement prefs = ApplicationInfo.getApplication().getPrefs().getChild("BDRC");
		if(prefs != null) {
		    System.out.println("Found BDRCPrefs " + prefs);
			maxNumRetries = prefs.getInt("maxNumRetries", maxNumRetries);
			connectionTimeout = prefs.getInt("connectionTimeout", connectionTimeout);
			showAllFiles = prefs.getBool("showAllFiles");
		}
		// This runs even when no BDRC element exists, so creating the singleton always enables
		// PATCH for the chunked uploader.
		EnvoyChunkedUploader.allowMethods("PATCH");
	}



}
