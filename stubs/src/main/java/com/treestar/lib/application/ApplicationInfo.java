// Stand-in for the FensaZa host's application info: the one application object, its name and version.
package com.treestar.lib.application;

public class ApplicationInfo {
	private static FJApp application;

	public static synchronized FJApp getApplication() {
		if (application == null)
			application = new FJApp();
		return application;
	}

	public static String getAppName() {
		return "FensaZa";
	}

	public static String getVersion() {
		return System.getProperty("fensaza.version", "10.10.0");
	}
}
