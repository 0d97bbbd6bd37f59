/*
 * Keeps the browser's shared model as a lazily created singleton. It holds the user's groups,
 * organizations and profile, plus the current group, organization, project, study, workflow and
 * file or folder. Each selection setter stores the value and fires a property change with old and
 * new values; the notifyListeners overloads can skip that event. Project and workflow setters
 * first ask the API to load the object, but only when its organization is in the fetched list.
 * PropertyChangeSupport fires no event when old and new values are equal and non-null.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.comms.EnvoyAPI;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

// think of this as the model for this feature

public class FEBState {
	private EnvoyAPI mEnvoyAPI;
	private static FEBState instance = null;
	private ArrayList<EnvoyGroup> mUserGroups;
	private List<BDRCOrganization> mOrganizations = new ArrayList<>();
	private BDRCOrganization mSelectedOrganization;
	private String mUserId;
	private String mUserProfileImageUrl;
	private EnvoyGroup mSelectedGroup;
	private EnvoyProject mSelectedProject;
	private EnvoyStudy mSelectedStudy;
	private EnvoyWorkflow mSelectedWorkflow;
	private AbstractEnvoyObject mSelectedFileOrFolder;
	private PropertyChangeSupport mPropertyChangeSupport;

	/**
	 * Reached only through getInstance. The first call asks the API for the user's groups, which
	 * updateUserGroups can reload later.
	 */
	private FEBState() {
		mPropertyChangeSupport = new PropertyChangeSupport(this);
		mEnvoyAPI = new EnvoyAPI();
		mUserGroups = mEnvoyAPI.getUserGroups();
	}

	public static FEBState getInstance() {
		if(instance == null) {
			instance = new FEBState();
		}
		return instance;
	}

	/**
	 * Returns the live list, so callers that remove entries, as FEBController.open does, change
	 * the model itself.
	 */
	public ArrayList<EnvoyGroup> getUserGroups() {
		return mUserGroups;
	}
	
	public void updateUserGroups() {
		mUserGroups = mEnvoyAPI.getUserGroups();
	}

	/**
	 * Fetches the user's organizations (unloaded: selecting one loads it) and profile. Offline the
	 * list stays as it is. The selected organization is kept when it is fetched again.
	 */
	public void fetchUserOrganizations() {
		List<BDRCOrganization> organizations = new EnvoyAPI().fetchOrganizations();
		if (organizations == null)
			return;
		mOrganizations.clear();
		mOrganizations.addAll(organizations);
		// The selection is replaced by the fetched object with the same id, or becomes null when
		// that id is no longer listed.
		if (mSelectedOrganization != null)
			mSelectedOrganization = findOrganization(mSelectedOrganization.getId());
		new EnvoyAPI().submitProfileRequest();
	}

	public List<BDRCOrganization> getOrganizations() {
		return mOrganizations;
	}

	/**
	 * Linear search that returns the first organization whose id equals orgId, or null. It also
	 * maps a project's or workflow's taskspace id to its organization.
	 */
	public BDRCOrganization findOrganization(String orgId) {
		for (BDRCOrganization organization : mOrganizations) {
			if (organization.getId().equals(orgId))
				return organization;
		}
		return null;
	}

	public String getUsername() {
		return CloudAuthInfo.getInstance().getUsername();
	}

	/**
	 * The signed-in user's BDRC id, asked for when not known yet; "" while it cannot be had.
	 */
	public String getUserId() {
		if (mUserId == null && EnvoyAPI.hasBDRCToken())
			new EnvoyAPI().submitProfileRequest();
		// Returns the empty fallback until setUserProfileState has stored an id.
		return mUserId == null ? "" : mUserId;
	}

	public String getUserProfileImageUrl() {
		return mUserProfileImageUrl;
	}

	/**
	 * Only the id and image URL are kept; the other two arguments are not stored.
	 */
	public void setUserProfileState(String userUUID, String profileImageURL, String userUrl, String displayName) {
		mUserId = userUUID;
		mUserProfileImageUrl = profileImageURL;
	}

	/**
	 * Prints the organization's tree to standard output, two spaces deeper per level. Projects
	 * appear at two spaces, their workflows at four and files under those at six; the
	 * organization's own workflows follow at two.
	 */
	public void outputOrganization(BDRCOrganization organization) {
		System.out.println("Organization " + organization.getName() + " id=" + organization.getId());
		for (EnvoyProject project : organization.getProjects()) {
			outputObject(project, "  ");
			for (EnvoyWorkflow workflow : project.getWorkflows())
				outputObject(workflow, "    ");
		}
		for (EnvoyWorkflow workflow : organization.getWorkflows())
			outputObject(workflow, "  ");
	}

	private void outputObject(AbstractEnvoyObject obj, String indent) {
		System.out.println(indent + obj.getType() + " " + obj.getName() + " id=" + obj.getId());
		for (AbstractEnvoyObject child : obj.getAllFilesAndFolders())
			outputObject(child, indent + "  ");
	}

	public BDRCOrganization getSelectedOrganization() {
		return mSelectedOrganization;
	}

	/**
	 * Loads the organization's projects and workflows the first time it is selected, takes the
	 * selected project and workflow over into it (null when it has no such ids) and fires
	 * OrganizationSelected.
	 */
	public void setSelectedOrganization(BDRCOrganization selectedOrganization) {
		BDRCOrganization oldOrganization = mSelectedOrganization;
		if (selectedOrganization != null) {
			// An organization with neither projects nor workflows is taken as not yet loaded, so
			// one that really is empty is requested again each time it is selected.
			if (selectedOrganization.getProjects().isEmpty() && selectedOrganization.getWorkflows().isEmpty())
				new EnvoyAPI().updateOrganization(selectedOrganization.getId());
			if (mSelectedProject != null)
				mSelectedProject = selectedOrganization.findProjectWithId(mSelectedProject.getId());
			if (mSelectedWorkflow != null)
				mSelectedWorkflow = selectedOrganization.findWorkflowWithId(mSelectedWorkflow.getId());
		}
		mSelectedOrganization = selectedOrganization;
		mPropertyChangeSupport.firePropertyChange("OrganizationSelected", oldOrganization, mSelectedOrganization);
	}

	public void registerForEvents(PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return mPropertyChangeSupport;
	}

	EnvoyGroup getSelectedGroup() {
		return mSelectedGroup;
	}

	public EnvoyProject getSelectedProject() {
		return mSelectedProject;
	}
	public EnvoyStudy getSelectedStudy() {
		return mSelectedStudy;
	}

	public EnvoyWorkflow getSelectedWorkflow() {
		return mSelectedWorkflow;
	}

	public AbstractEnvoyObject getSelectedFileOrFolder() {
		return mSelectedFileOrFolder;
	}

	public void setSelectedGroup(EnvoyGroup selectedGroup) {
		setSelectedGroup(selectedGroup, true);
	}

	public void setSelectedProject(EnvoyProject selectedProject) {
		setSelectedProject(selectedProject, true);
	}

	public void setSelectedFileOrFolder(AbstractEnvoyObject selectedFileOrFolder) {
		setSelectedFileOrFolder(selectedFileOrFolder, true);
	}

	public void setSelectedWorkflow(EnvoyWorkflow selectedWorkflow) {
		setSelectedWorkflow(selectedWorkflow, true);
	}

	public void setSelectedStudy(EnvoyStudy selectedStudy) {
		setSelectedStudy(selectedStudy, true);
	}

	public void setSelectedProject(EnvoyProject selectedProject, boolean notifyListeners) {
		EnvoyProject oldproject = mSelectedProject;
		// A project or workflow is loaded with its files (once) before it becomes the selection.
		BDRCOrganization organization = selectedProject == null ? null : findOrganization(selectedProject.getTaskspaceId());
		// The load runs only when the project's taskspace id matches a fetched organization;
		// otherwise the project is stored as given.
		if (organization != null)
			new EnvoyAPI().updateProject(organization, selectedProject.getId(), false);
		mSelectedProject = selectedProject;
		// Passing false stores the project without any event.
		if (notifyListeners) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.ProjectSelected, oldproject, mSelectedProject);
		}
	}

	public void setSelectedGroup(EnvoyGroup selectedGroup, boolean notifyListeners) {
		EnvoyGroup oldGroup = mSelectedGroup;
		mSelectedGroup = selectedGroup;
		if (notifyListeners) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.GroupSelected, oldGroup, mSelectedGroup);
		}
	}

	public void setSelectedStudy(EnvoyStudy selectedStudy, boolean notifyListeners) {
		EnvoyStudy oldStudy = mSelectedStudy;
		mSelectedStudy = selectedStudy;
		if (notifyListeners) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.StudySelected, oldStudy, mSelectedStudy);
		}
	}

	public void setSelectedWorkflow(EnvoyWorkflow selectedWorkflow, boolean notifyListeners) {
		EnvoyWorkflow oldWorkflow = mSelectedWorkflow;
		BDRCOrganization organization = selectedWorkflow == null ? null : findOrganization(selectedWorkflow.getTaskspaceId());
		// Uses the same lookup as projects: with no matching organization, nothing is loaded.
		if (organization != null)
			new EnvoyAPI().updateWorkflow(organization, selectedWorkflow.getId(), false);
		mSelectedWorkflow = selectedWorkflow;
		if (notifyListeners) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.WorkflowSelected, oldWorkflow, mSelectedWorkflow);
		}
	}

	public void setSelectedFileOrFolder(AbstractEnvoyObject selectedFileOrFolder, boolean notifyListeners) {
		AbstractEnvoyObject oldFileOrFolder = mSelectedFileOrFolder;
		mSelectedFileOrFolder = selectedFileOrFolder;
		if (notifyListeners) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.FileSelected, oldFileOrFolder, mSelectedFileOrFolder);
		}
	}

	void clearSelection () {
		// reset all selections except the group
		EnvoyProject oldSelection = mSelectedProject;
		mSelectedProject = null;
		mSelectedStudy = null;
		mSelectedWorkflow = null;
		mSelectedFileOrFolder = null;
		// Fires only ProjectSelected, with null as the new value, so listeners for study, workflow
		// or file hear nothing of their reset. Because the new value is null, the event fires even
		// when no project was selected.
		mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.ProjectSelected, oldSelection, mSelectedProject);
	}

	void setGroup(String Id) {
		EnvoyGroup oldGroup = mSelectedGroup;
		mSelectedGroup = mEnvoyAPI.updateGroup(Id);
		mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.GroupSelected, oldGroup, mSelectedGroup);
	}

	/**
	 * Unlike setSelectedGroup, this stores the group the API returns for the argument's id and
	 * offers no way to skip the event. selectedGroup must not be null.
	 */
	void setGroup(EnvoyGroup selectedGroup) {
		EnvoyGroup oldGroup = mSelectedGroup;
		mSelectedGroup = mEnvoyAPI.updateGroup(selectedGroup.getId());
		mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.GroupSelected, oldGroup, mSelectedGroup);
	}
	/**
	 * Linear search of the user's groups by id; returns null when none matches.
	 */
	public EnvoyGroup getGroupById (String id) {
		for (EnvoyGroup group:mUserGroups) {
			if (group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}
}
