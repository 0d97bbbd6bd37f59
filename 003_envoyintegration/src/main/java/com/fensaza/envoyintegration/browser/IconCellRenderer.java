/*
 * Renders one cell of the browser table, choosing text colours and an icon for the row object read
 * from the table's FJTableModel. The frame's isSelectingFCS flag picks the mode. In FCS mode only
 * folders and FCS files keep normal colours. Otherwise only folders and files ending in .wsp,
 * .wspt or .acs do. Every other row is shown greyed.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.treestar.lib.gui.FJTableModel;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Folders (EnvoyFolder) get the directory icon. Every other row gets the
 * system icon looked up from its display text.
 */
public class IconCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 2495026468081562818L;
	private FEBController febController;

	public IconCellRenderer(FEBController controller) {
		this.febController = controller;
	}

	public Component getTableCellRendererComponent(JTable table, Object obj,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, obj, isSelected, hasFocus,
				row, column);

		boolean isFolder = true;

		boolean isFCSFile = false;
		boolean isFJAnalysis = false;

		// In FCS mode the row object is fetched by the view row index. If the model is not an
		// FJTableModel, isFolder and isFCSFile stay false, so the row ends up greyed.
		if (febController.getFrame().isSelectingFCS()) {
			// detect invalid rows
			isFCSFile = false;
			isFolder = false;

			setForeground(Color.black);

			if (table.getModel() instanceof FJTableModel) {
				Object o = ((FJTableModel) table.getModel()).get(row);

				isFolder = o instanceof EnvoyFolder;
				if (o instanceof EnvoyFile) {
					isFCSFile = FEB.isFcsFile(((EnvoyFile) o).getName());
				}
			}

			if (isSelected) {
				setBackground(FEB.highlightPSWColor);
				setForeground(FEB.highlightForgroundColor);
			} else {
				setBackground(Color.white);
				setForeground(Color.black);
			}

		} else {
			isFolder = false;
			isFCSFile = false;
			isFJAnalysis = false;
			setForeground(Color.black);
			
			if (table.getModel() instanceof FJTableModel) {
				Object o = ((FJTableModel) table.getModel()).get(row);
				isFolder = o instanceof EnvoyFolder;
				if (o instanceof EnvoyFile) {
					isFCSFile = FEB.isFcsFile(((EnvoyFile) o).getName());
					String name = ((EnvoyFile) o).getName().toLowerCase();
					// The name is lowercased first, so "Run1.WSP" becomes "run1.wsp" and counts as
					// an analysis file; only the ending is tested.
					isFJAnalysis = name.endsWith(".wsp") || name.endsWith(".wspt")
							|| name.endsWith(".acs");
				}
			}

			if (isSelected) {
				setBackground(FEB.highlightPSWColor);
				setForeground(FEB.highlightForgroundColor);
			} else {
				setBackground(Color.white);
				setForeground(Color.black);
			}

		}

		String text = obj == null ? "" : obj.toString();

		// This runs after the colours set above and overrides them. A row that cannot be picked
		// gets gray text, and when selected it also gets a light gray background instead of the
		// highlight colour.
		if (febController.getFrame().isSelectingFCS()) {
			if (!isFolder && !isFCSFile) {
				setForeground(Color.gray);
				if (isSelected)
					setBackground(Color.lightGray);
			}
		} else {
			if (!isFolder && !isFJAnalysis) {
				setForeground(Color.gray);
				if (isSelected)
					setBackground(Color.lightGray);
			}
		}
 
		Icon icon = null;
		// Only folders take the directory icon. FCS and workspace files still take the file icon
		// even though their text stays black.
		if (!isFolder) {
			// The cell's display text is used as a file path to ask the platform file view for an
			// icon. If that gives null, the look-and-feel's generic file icon is used.
			icon = FileSystemView.getFileSystemView().getSystemIcon(new File(text));
			if (icon == null)
				icon = UIManager.getIcon("FileView.fileIcon");
		} else {
			icon = UIManager.getIcon("FileView.directoryIcon");
		}
		
		setIcon(icon);

		return this;
	}
}
