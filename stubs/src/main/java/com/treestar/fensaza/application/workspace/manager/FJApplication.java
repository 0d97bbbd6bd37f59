// Stand-in for the FensaZa host's application manager: opens workspace files and runs workspace saves.
package com.treestar.fensaza.application.workspace.manager;

import java.io.File;
import java.net.URI;

import javax.swing.SwingUtilities;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.application.FJApp;
import com.treestar.lib.util.FJProgress;

public class FJApplication {
	private final String[] args;

	public FJApplication(String[] args) {
		this.args = args;
	}

	/** Opens the workspace file (XML or .acs) into a new workspace and shows its window. */
	public Workspace openWorkspace(URI uri) {
		Workspace ws = new Workspace(new File(uri));
		FJApp app = ApplicationInfo.getApplication();
		app.setActiveWorkspace(ws);
		if (app.isHeadless())
			System.out.println("Opened workspace " + ws.getFile() + " (" + ws.getSampleMgr().getSamples().size() + " samples)");
		else
			SwingUtilities.invokeLater(() -> ws.getFrame().setVisible(true));
		return ws;
	}

	/** Runs the saver within the host's save with the application and progress; its result shows in the workspace's status line. */
	public static void saveWorkspace(WorkspaceSaver saver, Workspace ws, FJProgress progress) {
		FJApp app = ApplicationInfo.getApplication();
		app.setActiveWorkspace(ws);
		String result;
		try {
			result = saver.save(app, progress);
		} catch (RuntimeException e) {
			e.printStackTrace();
			result = "Save failed: " + e.getMessage();
		}
		if (app.isHeadless())
			System.out.println(ws.getName() + ": " + result);
		else
			ws.getFrame().setStatus(result);
	}
}
