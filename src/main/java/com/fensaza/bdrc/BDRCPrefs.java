package com.fensaza.bdrc;

import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.xml.SElement;

/**
 * Hidden User preferences for BDRC connection timeout and number of retries
 * default 10 second timeout and 3 retries
 * These will not be made visible here.
 */
public class BDRCPrefs {
	private static BDRCPrefs instance = null;
	private int maxNumRetries = 3;
	/**
	 * Milliseconds: 10000 is the 10 second default named above.
	 */
	private int connectionTimeout = 10000;
	private boolean showAllFiles = false;
	
	private BDRCPrefs () {
		// keep this constructor private to make the class a singleton
		readBDRCPrefs();
	}
	
	public static BDRCPrefs getInstance ()
	{
		if (instance == null) {
			instance = new BDRCPrefs();
		}
		return instance;
	}
	
	public int getMaxNumRetries () {
		return maxNumRetries;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	public boolean showAllFiles () {
		return showAllFiles;
	}

	/**
	 * Changes only the in-memory value; nothing here writes it back to the prefs.
	 */
	public void setConnectionTimeout(int newTimeout) {
		connectionTimeout = newTimeout;
	}
	
	/**
	 * Reads the "BDRC" child of the application prefs once, on first use. If it is absent, the
	 * field defaults stay. Missing retry and timeout attributes keep their current values, but
	 * showAllFiles is read without a default.
	 */
	private void readBDRCPrefs() {
		SElement bdrcElem = ApplicationInfo.getApplication().getPrefs().getChild("BDRC");
		if (bdrcElem != null) {
			System.out.println ("Found BDRCPrefs " + bdrcElem);
			maxNumRetries = bdrcElem.getInt("maxNumRetries", maxNumRetries);
			connectionTimeout = bdrcElem.getInt("connectionTimeout", connectionTimeout);
			showAllFiles = bdrcElem.getBool("showAllFiles");
		}
	}
}
