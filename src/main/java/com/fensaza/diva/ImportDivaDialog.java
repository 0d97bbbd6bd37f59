/*
 * Keeps one import window per workspace in a static map: getImportDivaDialog builds the window the
 * first time a workspace asks and returns that same window afterwards, and inputFileSelected then
 * shows the chosen experiment file's absolute path.
 */
package com.fensaza.diva;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.gui.FJDialog;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The window importing a Diva experiment into a workspace; one per workspace. It shows the
 * experiment file handed to it.
 */
public class ImportDivaDialog extends FJDialog {

	private static final long serialVersionUID = 1L;
	private static final Map<Workspace, ImportDivaDialog> dialogs = new HashMap<>();

	private final JLabel fileLabel = new JLabel("No experiment file selected");

	/**
	 * Private so windows come only through getImportDivaDialog; a null workspace gives the title
	 * with no name suffix.
	 */
	private ImportDivaDialog(Workspace ws) {
		super();
		setTitle("Import Diva Experiment" + (ws == null ? "" : " - " + ws.getName()));
		JPanel content = (JPanel) getContentPane();
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Experiment file:"), BorderLayout.NORTH);
		content.add(fileLabel, BorderLayout.CENTER);
		pack();
	}

	public static ImportDivaDialog getImportDivaDialog(Workspace ws) {
		return dialogs.computeIfAbsent(ws, ImportDivaDialog::new);
	}

	public void inputFileSelected(File experimentXml) {
		fileLabel.setText(experimentXml.getAbsolutePath());
		// Packs again so the window resizes to fit the new path.
		pack();
	}
}
