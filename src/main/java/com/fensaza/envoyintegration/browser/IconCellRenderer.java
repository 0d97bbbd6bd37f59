/*
 * Paints each row of the browser's file table with a selection highlight, a system file or folder
 * icon, and a grey look for files the current picking mode cannot accept. It reads that mode from
 * the controller's frame on every paint, so the controller must already hold a frame. The row
 * object is read only from an FJTableModel. With any other model every row counts as a
 * non-matching file and is greyed.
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

public class IconCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 2495026468081562818L;
	private FEBController febController;
	public IconCellRenderer(FEBController febController) {
		this.febController = febController;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The super call sets the text from value and the default colours; everything after
		// overrides colours and icon.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		boolean selectingFCS = febController.getFrame().isSelectingFCS();
		boolean selectingOpenOrSave = febController.getFrame().isSelectingOpenOrSave();
		boolean isFolder = false, isFcs = false, isFJAnalysis = false,isFJExptInfo = false;
		this.setForeground(Color.black);
		if(table.getModel() instanceof FJTableModel) {
			Object o = ((FJTableModel) table.getModel()).get(row);
			isFolder = o instanceof EnvoyFolder;
			if(o instanceof EnvoyFile) {
				isFcs = FEB.isFcsFile(((EnvoyFile)o).getName());
				isFJAnalysis = FEB.isFensaZaAnalysisFile(((EnvoyFile)o).getName());
				isFJExptInfo = FEB.isDivaExperimentFile(((EnvoyFile)o).getName());
			}
		}
		if(isSelected) {
			setBackground(FEB.highlightPSWColor);
			setForeground(FEB.highlightForgroundColor);
		}
		else {
			setBackground(Color.white);
			setForeground(Color.black);
		}
		// A null value renders as empty text, and that same text is the path used for the icon
		// lookup.
		String text = (value == null) ? "" : value.toString();		
		// Rows not selectable in the current mode are greyed. FCS mode accepts FCS files,
		// open/save accepts FensaZa analyses, and otherwise Diva experiment files. Folders are
		// never greyed.
		if(selectingFCS) {
			if(!isFolder && !isFcs) {
				this.setForeground(Color.gray);
				if(isSelected)
					this.setBackground(Color.lightGray);
			}
		}
		else if(selectingOpenOrSave) {
			if(!isFolder && !isFJAnalysis) {
				this.setForeground(Color.gray);
				if(isSelected)
					this.setBackground(Color.lightGray);
			}
		}
		else {
			if(!isFolder && !isFJExptInfo) {
				this.setForeground(Color.gray);
				if(isSelected)
					this.setBackground(Color.lightGray);
			}
		}
		Icon icon = null;
		if(!isFolder) {
			// The cell text is taken as a file path for the platform icon lookup; a null result
			// falls back to the look-and-feel's generic file icon.
			icon = FileSystemView.getFileSystemView().getSystemIcon(new File(text));
			if (icon == null)
				icon = UIManager.getIcon("FileView.fileIcon");
		}
		else
			icon = UIManager.getIcon("FileView.directoryIcon");
		this.setIcon(icon);
		// Swing reuses this one component for every cell, so each call must reset every colour and
		// the icon it changes.
		return this;
	}
}
