// Stand-in for the FensaZa host's help/link opener: the system browser where possible, else the link is printed.
package com.treestar.lib.net;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

public class Help {
	public static void help(String url) {
		try {
			if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			System.err.println("Cannot open " + url + ": " + e.getMessage());
		}
		System.out.println("Open in a browser: " + url);
	}
}
