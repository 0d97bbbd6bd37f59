package com.fensaza.envoyintegration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A project: files, folders and workflows.
 */
public class EnvoyProject extends AbstractEnvoyObject {

	private final List<EnvoyWorkflow> workflows = new ArrayList<EnvoyWorkflow>();

	public EnvoyProject(JSONObject o, String groupId, String taskspaceId) {
		super(o, groupId, taskspaceId);
	}

	/**
	 * The project's workflows, the live list.
	 */
	public List<EnvoyWorkflow> getWorkflows() {
		return workflows;
	}

	public void addWorkflow(EnvoyWorkflow workflow) {
		workflows.add(workflow);
	}
}
