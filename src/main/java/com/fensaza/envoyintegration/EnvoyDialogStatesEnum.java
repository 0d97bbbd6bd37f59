package com.fensaza.envoyintegration;

/**
 * The jobs of the cloud file browser. Each gives the window title, the OK title (also the prefix
 * of the OK button's images) and whether several files can be selected.
 */
public enum EnvoyDialogStatesEnum {
	Open("Open Workspace", "Open", false),
	Save("Save Workspace", "Save", false),
	Add("Add Samples", "Add", true),
	Browser("Add Samples", "Add", true),
	ImportDiva("Import Experiment File", "Import", false),
	ExportImportFileDiva("Select Experiment File", "Import", false),
	ExportFolderDiva("Select Export Folder", "Export", false);

	private final String title;
	private final String okTitle;
	private final boolean multiselection;

	private EnvoyDialogStatesEnum(String title, String okTitle, boolean multiselection) {
		this.title = title;
		this.okTitle = okTitle;
		this.multiselection = multiselection;
	}

	public String getTitle() {
		return title;
	}

	public String getOKTitle() {
		return okTitle;
	}

	public boolean isMultiselection() {
		return multiselection;
	}
}
