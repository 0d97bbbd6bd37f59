/*
 * Declares the BD Research Cloud requests the browser and plug-in rely on: the API and web URLs,
 * sign-in testing, listing groups and organizations, refreshing one organization, group, project
 * or workflow, downloads, file lookups, workflow creation and delete requests. Only signatures are
 * given; how each request is sent and what it returns on failure belong to the implementing class.
 */
package com.fensaza.envoyintegration;

import java.io.File;
import java.util.ArrayList;

/**
 * The BD Research Cloud requests of the file browser and the plug-in.
 */
public interface EnvoyDownloader {

	String getBDRC_API_URL();

	String getBDRC_Web_URL();

	ArrayList<EnvoyGroup> getUserGroups();

	ArrayList<BDRCOrganization> fetchOrganizations();

	EnvoyGroup updateGroup(String groupId);

	BDRCOrganization updateOrganization(String orgId);

	EnvoyProject updateProject(BDRCOrganization organization, String projectId, boolean forceReload);

	EnvoyWorkflow updateWorkflow(BDRCOrganization organization, String workflowId, boolean forceReload);

	File downloadZipFile(EnvoyFile file, String pathToZipFile);

	String downloadFCSFileInfo(EnvoyFile file);

	boolean createWorkflow(int workflowTemplateid, String workflowName, String workflowNotes, String organizationId,
			String groupId, String startAt, String finishAt, String attributesJson);

	boolean testLoginToEnvoy(String username, String password);

	/**
	 * Looks a file up by its id within an organization; the overload below looks it up by name
	 * under a parent id.
	 */
	EnvoyFile findFile(String orgId, String fileId);

	EnvoyFile findFile(String orgId, String targetFileName, String parentId);

	String getCachedEnvoyRequests();

	boolean submitFileDeleteRequest(EnvoyFile file);

	boolean submitProjectDeleteRequest(EnvoyProject project);

	boolean submitWorkflowDeleteRequest(EnvoyWorkflow workflow);
}
