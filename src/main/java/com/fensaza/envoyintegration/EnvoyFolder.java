package com.fensaza.envoyintegration;

import org.json.JSONObject;

/**
 * A folder inside a project or workflow, or inside another folder.
 */
public class EnvoyFolder extends AbstractEnvoyObject {

	public EnvoyFolder(JSONObject o, String groupId, String taskspaceId) {
		super(o, groupId, taskspaceId);
	}

	/**
	 * Adds the file as it is; the caller decides about files of the same name.
	 */
	public void addFile(EnvoyFile file) {
		getFiles().add(file);
	}
}
