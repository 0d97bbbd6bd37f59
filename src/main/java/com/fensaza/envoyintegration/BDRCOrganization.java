package com.fensaza.envoyintegration;

import java.util.ArrayList;
import java.util.List;

/**
 * A BD Research Cloud organization (the taskspace), top of the tree: its groups, projects and
 * the workflows that belong to no project.
 */
public class BDRCOrganization extends AbstractEnvoyObject {

	private final List<EnvoyGroup> groups = new ArrayList<EnvoyGroup>();
	private final List<EnvoyProject> projects = new ArrayList<EnvoyProject>();
	private final List<EnvoyWorkflow> workflows = new ArrayList<EnvoyWorkflow>();

	public BDRCOrganization(String id, String name) {
		this.type = "organization";
		this.id = id;
		this.name = name;
		this.taskspaceId = id;
	}

	/**
	 * Empties groups, projects and organization workflows before a reload.
	 */
	public void clearChildren() {
		groups.clear();
		projects.clear();
		workflows.clear();
	}

	/**
	 * The live list.
	 */
	public List<EnvoyGroup> getGroups() {
		return groups;
	}

	/**
	 * The live list.
	 */
	public List<EnvoyProject> getProjects() {
		return projects;
	}

	/**
	 * The workflows of the organization itself (not those of projects), the live list.
	 */
	public List<EnvoyWorkflow> getWorkflows() {
		return workflows;
	}

	public EnvoyProject findProjectWithId(String projectId) {
		for (EnvoyProject project : projects)
			if (project.getId() != null && project.getId().equals(projectId))
				return project;
		return null;
	}

	/**
	 * Searches the organization's workflows and those of its projects.
	 */
	public EnvoyWorkflow findWorkflowWithId(String workflowId) {
		for (EnvoyWorkflow workflow : getAllWorkflows())
			if (workflow.getId() != null && workflow.getId().equals(workflowId))
				return workflow;
		return null;
	}

	public EnvoyGroup findGroupWithId(String groupId) {
		for (EnvoyGroup group : groups)
			if (group.getId() != null && group.getId().equals(groupId))
				return group;
		return null;
	}

	/**
	 * Searches the whole organization: projects, all workflows and their folders.
	 */
	public EnvoyFile findFileWithId(String fileId) {
		List<AbstractEnvoyObject> holders = new ArrayList<AbstractEnvoyObject>(projects);
		holders.addAll(getAllWorkflows());
		for (AbstractEnvoyObject holder : holders) {
			EnvoyFile file = findFileWithId(holder, fileId);
			if (file != null)
				return file;
		}
		return null;
	}

	/**
	 * Searches holder's files and, at any depth, those of its folders.
	 */
	public EnvoyFile findFileWithId(AbstractEnvoyObject holder, String fileId) {
		if (holder == null)
			return null;
		for (EnvoyFile file : holder.getFiles())
			if (file.getId() != null && file.getId().equals(fileId))
				return file;
		for (EnvoyFolder folder : holder.getFolders()) {
			EnvoyFile file = findFileWithId(folder, fileId);
			if (file != null)
				return file;
		}
		return null;
	}

	/**
	 * Follows a folder path such as "a/b" down from root: "" gives root, "a/b" the folder b in
	 * the folder a of root, null when a folder is missing.
	 */
	public AbstractEnvoyObject findFileHolderAlongPath(AbstractEnvoyObject root, String path) {
		if (path.isEmpty())
			return root;
		AbstractEnvoyObject holder = root;
		for (String folderName : path.split("/")) {
			if (holder == null)
				return null;
			AbstractEnvoyObject next = null;
			for (EnvoyFolder folder : holder.getFolders()) {
				if (folderName.equals(folder.getName())) {
					next = folder;
					break;
				}
			}
			holder = next;
		}
		return holder;
	}

	/**
	 * The organization's workflows and those of its projects, a new list.
	 */
	public List<EnvoyWorkflow> getAllWorkflows() {
		List<EnvoyWorkflow> all = new ArrayList<EnvoyWorkflow>(workflows);
		for (EnvoyProject project : projects)
			all.addAll(project.getWorkflows());
		return all;
	}
}
