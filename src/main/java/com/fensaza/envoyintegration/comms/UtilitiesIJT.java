package com.fensaza.envoyintegration.comms;

import java.awt.Desktop;
import java.net.URL;

public class UtilitiesIJT {

	/**
	 * Opens the URL in the system web browser; where there is none, prints the URL for the user.
	 */
	public static void openInBrowser(URL url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Open in a web browser: " + url);
	}
}
