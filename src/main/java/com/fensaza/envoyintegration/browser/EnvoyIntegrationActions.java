/*
 * Property names that FEBState fires through its PropertyChangeSupport, so listeners can tell
 * which selection changed.
 */
package com.fensaza.envoyintegration.browser;

public interface EnvoyIntegrationActions {

	String GroupSelected = "GroupSelected";
	String ProjectSelected = "ProjectSelected";
	String StudySelected = "StudySelected";
	String WorkflowSelected = "WorkflowSelected";
	String FileSelected = "FileSelected";
	String FolderSelected = "Folderselected";
}
