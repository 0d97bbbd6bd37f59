package com.fensaza.envoyintegration.comms;

import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.xml.SElement;

/*
 * BDRC Preferences to adjust various network connectivity preferences.
 * 
 * Singleton, one per application.
 * 
 */

public class BDRCPrefs {

	/**
	 * Created on the first getInstance call. Prefs are read once, at that point.
	 */
	private static BDRCPrefs instance;

	// How many tries each time we hit the network before "failing".
	private int maxNumRetries = 3;

	public int getMaxNumRetries() {
		return maxNumRetries;
	}

	// How long before the attempt times out.
	private int connectionTimeout = 10000;

	/**
	 * Milliseconds. The default of 10000 is 10 s.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int timeoutMillis) {
		// Changes only the in-memory value. Nothing is written back to prefs.
		connectionTimeout = timeoutMillis;
	}

	private BDRCPrefs() {
		readBDRCPrefs();
	}

	public static BDRCPrefs getInstance() {
		if (instance == null)
			instance = new BDRCPrefs();
		return instance;
	}

	private void readBDRCPrefs() {
		SElement bdrcElem = ApplicationInfo.getApplication().getPrefs().getChild("BDRC");
		// Without a BDRC element the defaults stay (3 retries, 10000 ms). Each missing attribute
		// keeps its current value.
		if (bdrcElem == null) {
			return;
		}
		maxNumRetries = bdrcElem.getInt("maxNumRetries", maxNumRetries);
		connectionTimeout = bdrcElem.getInt("connectionTimeout",
				connectionTimeout);
		System.out.println("Found BDRCPrefs " + bdrcElem);
	}
}
