package com.fensaza.envoyintegration;

import org.json.JSONObject;

/**
 * A workflow of a BD Research Cloud organization; its files are loaded on demand.
 */
public class BDRCWorkflow extends EnvoyWorkflow {

	private boolean loaded;

	public BDRCWorkflow(JSONObject o, String groupId, String taskspaceId) {
		super(o, groupId, taskspaceId);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded() {
		loaded = true;
	}

	/**
	 * Drops the files and folders before they are requested again.
	 */
	public void clearChildren() {
		getFiles().clear();
		getFolders().clear();
	}
}
