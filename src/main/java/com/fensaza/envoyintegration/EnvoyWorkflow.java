package com.fensaza.envoyintegration;

import org.json.JSONObject;

/**
 * A workflow: files and folders; its parent is a project or the organization.
 */
public class EnvoyWorkflow extends AbstractEnvoyObject {

	public EnvoyWorkflow(JSONObject o, String groupId, String taskspaceId) {
		super(o, groupId, taskspaceId);
	}

	/**
	 * The parent project, or null for a workflow of the organization.
	 */
	public EnvoyProject getParentProject() {
		return getParent() instanceof EnvoyProject ? (EnvoyProject) getParent() : null;
	}
}
