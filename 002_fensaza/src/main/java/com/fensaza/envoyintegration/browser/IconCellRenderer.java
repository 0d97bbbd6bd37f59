/*
 * Renders the Envoy browser's table cells with a file or folder icon and with colors that show
 * which rows can be picked. In FCS-selection mode, non-folder rows that are not FCS files are
 * greyed out; in the other mode, non-folder rows not ending in .wsp are. Folders are never greyed.
 */
package com.fensaza.envoyintegration.browser;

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

public class IconCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 2495026468081562818L;
	private FEBController febController;
	
	public IconCellRenderer(FEBController controller) {
		super ();

		febController = controller;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Requires the controller's frame to be built already, since getFrame is dereferenced
		// here.
		boolean isSelectingFcs = febController.getFrame().isSelectingFCS();
		boolean folder = false;

		// set foreground and background on self
		setForeground(Color.black);

		if (table.getModel() instanceof FJTableModel) {
			// A row counts as a folder only when the model is an FJTableModel holding an
			// EnvoyFolder at that row; with any other model every row is treated as a file.
			folder = ((FJTableModel) table.getModel()).get(row) instanceof EnvoyFolder;
		}
		if (isSelected) {
			setBackground(FEB.highlightPSWColor);
		} else {
			setBackground(Color.white);
		}

		String val = value == null ? "" : value.toString();
		
		// grey out entries that cannot be chosen in the current mode
		if (isSelectingFcs) {
			if (!folder && !FEB.isFcsFile(val)) {
				setForeground(Color.gray);
				if (isSelected) {
					setBackground(Color.lightGray);
				}
			}
		} else {
			// The check ignores case, so Run.WSP also counts.
			if (!folder && !val.toLowerCase().endsWith(".wsp")) {
				setForeground(Color.gray);
				if (isSelected) {
					setBackground(Color.lightGray);
				}
			}
		}
		
		Icon icon = null;
		if(!folder ) {
			FileSystemView fsv = FileSystemView.getFileSystemView();
			// The cell text is used as a local path for the system icon, with the look-and-feel
			// file icon as fallback when none comes back.
			icon = fsv.getSystemIcon(new File(val));
			if (icon == null) {
				icon = UIManager.getIcon("FileView.fileIcon");
			}
		} else {
			icon = UIManager.getIcon("FileView.directoryIcon");
		}
		this.setIcon(icon);
		
		return this;
	}
}
