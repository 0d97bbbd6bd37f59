// Stand-in for the FensaZa host's application object: preferences, quit state, headless mode, app icon, active window.
package com.treestar.lib.application;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.treestar.Prefs;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.gui.FJFrame;

public class FJApp {
	private Prefs prefs;
	private volatile boolean quitting;
	private Workspace activeWorkspace;

	public synchronized Prefs getPrefs() {
		if (prefs == null)
			prefs = new Prefs();
		return prefs;
	}

	public boolean isQuitting() {
		return quitting;
	}

	/** True when no dialogs may be shown: -Dfensaza.headless=true or a headless AWT. */
	public boolean isHeadless() {
		return Boolean.getBoolean("fensaza.headless") || GraphicsEnvironment.isHeadless();
	}

	public Icon getAppIcon() {
		URL url = FJApp.class.getResource("appicon.png");
		return url == null ? null : new ImageIcon(url);
	}

	/** The workspace whose window the application works in (the one last opened or saved). */
	public synchronized void setActiveWorkspace(Workspace workspace) {
		activeWorkspace = workspace;
	}

	/** The active workspace's window, or null when no workspace is open. */
	public synchronized FJFrame getWindow() {
		return activeWorkspace == null ? null : activeWorkspace.getFrame();
	}

	/** Saves the preferences, closes the windows and ends the application. */
	public void quit() {
		quitting = true;
		getPrefs().savePrefs();
		if (!GraphicsEnvironment.isHeadless())
			for (Frame frame : Frame.getFrames())
				frame.dispose();
		System.exit(0);
	}
}
