// Stand-in for the FensaZa host's home environment: user folders under System property "fensaza.home" (default ~/.fensaza).
package com.treestar.lib.prefs;

import java.io.File;

public class HomeEnv {
	private static HomeEnv instance;

	public HomeEnv() {
	}

	public static synchronized HomeEnv getInstance() {
		if (instance == null)
			instance = new HomeEnv();
		return instance;
	}

	private static File getHome() {
		return new File(System.getProperty("fensaza.home", System.getProperty("user.home") + File.separator + ".fensaza"));
	}

	/** The user's temp folder, ending with a separator. */
	public String getUserTempFolder() {
		File folder = new File(getHome(), "temp");
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	public String getUserPrefsFolder() {
		File folder = new File(getHome(), "prefs");
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
