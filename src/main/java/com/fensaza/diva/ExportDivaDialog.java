package com.fensaza.diva;

import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.gui.FJDialog;

import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The window exporting a Diva experiment from a workspace to the cloud; one per workspace. It
 * shows the cloud experiment file and the cloud target folder handed to it.
 */
public class ExportDivaDialog extends FJDialog {

	private static final long serialVersionUID = 1L;
	private static final Map<Workspace, ExportDivaDialog> dialogs = new HashMap<>();

	private final JLabel fileLabel = new JLabel("No experiment file selected");
	private final JLabel folderLabel = new JLabel("No target folder selected");

	private ExportDivaDialog(Workspace ws) {
		super();
		setTitle("Export Diva Experiment" + (ws == null ? "" : " - " + ws.getName()));
		JPanel content = (JPanel) getContentPane();
		content.setLayout(new GridLayout(4, 1));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Experiment file:"));
		content.add(fileLabel);
		content.add(new JLabel("Target folder:"));
		content.add(folderLabel);
		pack();
	}

	public static ExportDivaDialog getExportDivaDialog(Workspace ws) {
		return dialogs.computeIfAbsent(ws, ExportDivaDialog::new);
	}

	/**
	 * Shows the target as the project or workflow name followed by the folder path.
	 */
	public void selectFolderExperimentFile(EnvoyFolder target) {
		AbstractEnvoyObject holder = EnvoyUtil.getHolder(target);
		String path = EnvoyUtil.getEnvoyPath(target);
		String holderName = holder == null ? "" : holder.getName();
		folderLabel.setText(path.isEmpty() ? holderName : holderName + "/" + path);
		pack();
	}

	public void importDivaExperimentFile(EnvoyFile experiment) {
		fileLabel.setText(experiment.getName());
		pack();
	}
}
