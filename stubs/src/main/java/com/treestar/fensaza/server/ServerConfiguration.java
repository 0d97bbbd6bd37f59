// Stand-in for the FensaZa host's ServerConfiguration: settings of the host when it runs as a server.
package com.treestar.fensaza.server;

import java.io.File;

public class ServerConfiguration {
	private static final ServerConfiguration gInstance = new ServerConfiguration();

	public static ServerConfiguration getInstance() {
		return gInstance;
	}

	/** The folder results are exported into: <fensaza.home>/ServerExport. */
	public File getServerExportFolder() {
		return new File(System.getProperty("fensaza.home", System.getProperty("user.home") + "/.fensaza"), "ServerExport");
	}
}
