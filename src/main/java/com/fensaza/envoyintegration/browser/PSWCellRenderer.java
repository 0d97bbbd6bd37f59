package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.treestar.lib.gui.FJTableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Selected rows get the PSW highlight. The highlight is dimmed when a deeper level is already
 * chosen: a project with a study or file selected, a study with a workflow or file, or a workflow
 * with a file. These match the refresh rules in ListSelectionPanelForEnvoy.
 */
public class PSWCellRenderer extends DefaultTableCellRenderer {

	private FEBController febController;

	public PSWCellRenderer(FEBController febController) {
		super();
		this.febController = febController;
	}

	/**
	 * color the table cells in the FEB when one of them is clicked
	 * highlight color if that cell is the proper type of object for running actions on files and folders
	 * dimmed highlight color if it can't have actions run on it
	 */
  @Override
  public Component getTableCellRendererComponent( JTable table, Object value, boolean bSelected, boolean hasFocus, int nRow, int nColumn) {
    super.getTableCellRendererComponent(table, value, bSelected, hasFocus, nRow, nColumn);
	Object rowObject = null;
    // The row object can only be looked up through an FJTableModel. Rows without one, like
    // unselected rows, get a white background.
    if (bSelected && (table.getModel() instanceof FJTableModel)) {
    	FJTableModel model = (FJTableModel)table.getModel();
    	rowObject = model.get(nRow);
	    this.setBackground(FEB.highlightPSWColor);
	    this.setForeground(Color.black);
	    if (rowObject instanceof EnvoyProject
	    		&& (febController.getModel().getSelectedStudy() != null || febController.getModel().getSelectedFileOrFolder() != null)) {
	    	this.setBackground(FEB.dimmedHighlightPSWColor);
	   	} else if (rowObject instanceof EnvoyStudy
	   			&& (febController.getModel().getSelectedWorkflow() != null || febController.getModel().getSelectedFileOrFolder() != null)) {
	   		this.setBackground(FEB.dimmedHighlightPSWColor);
	   	} else if (rowObject instanceof EnvoyWorkflow && febController.getModel().getSelectedFileOrFolder() != null) {
	   		this.setBackground(FEB.dimmedHighlightPSWColor);
	   	}
    }  else  {
    	this.setBackground(Color.white);
    }
    return this;
  }
}
