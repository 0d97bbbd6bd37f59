// Stand-in for the FensaZa host's EPluginHelper: helpers for algorithm plug-ins.
package com.treestar.fensaza.engine.utility;

public class EPluginHelper {
	/** The desktop host serves no files over http, so the reference to a result file is its local path. */
	public static String makeHttpRef(String path) {
		return path;
	}
}
