package com.fensaza.envoyintegration;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of users: its projects and workflows.
 */
public class EnvoyGroup extends AbstractEnvoyObject {

	private final List<EnvoyProject> projects = new ArrayList<EnvoyProject>();
	private final List<EnvoyWorkflow> workflows = new ArrayList<EnvoyWorkflow>();

	/**
	 * The live list.
	 */
	public List<EnvoyProject> getProjects() {
		return projects;
	}

	/**
	 * The live list.
	 */
	public List<EnvoyWorkflow> getWorkflows() {
		return workflows;
	}

	public void addProject(EnvoyProject project) {
		projects.add(project);
	}
}
