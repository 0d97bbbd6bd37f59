package com.fensaza.envoyintegration;

import org.json.JSONObject;

/**
 * A project of a BD Research Cloud organization; its files and folders are loaded on demand.
 */
public class BDRCProject extends EnvoyProject {

	private boolean loaded;

	public BDRCProject(JSONObject attributes, String groupId, String orgId) {
		super(attributes, groupId, orgId);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded() {
		loaded = true;
	}

	/**
	 * Drops the files and folders, and the files of the workflows, before they are requested
	 * again; the workflows stay.
	 */
	public void clearChildren() {
		getFiles().clear();
		getFolders().clear();
		for (EnvoyWorkflow workflow : getWorkflows())
			workflow.getFiles().clear();
	}
}
