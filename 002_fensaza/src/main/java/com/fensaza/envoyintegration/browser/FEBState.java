package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.comms.EnvoyAPI;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

// think of this as the model for this feature

public class FEBState {
	/**
	 * Single shared selection model. Its state outlives the dialog because getInstance always
	 * returns the same object.
	 */
	private EnvoyAPI mEnvoyAPI;
	private static FEBState instance = null;
	private ArrayList<EnvoyGroup> mUserGroups;
	private EnvoyGroup mSelectedGroup;
	private EnvoyProject mSelectedProject;
	private EnvoyStudy mSelectedStudy;
	private EnvoyWorkflow mSelectedWorkflow;
	private AbstractEnvoyObject mSelectedFileOrFolder;
	private PropertyChangeSupport mPropertyChangeSupport;

	private FEBState() {
		mPropertyChangeSupport = new PropertyChangeSupport(this);
		mEnvoyAPI = new EnvoyAPI();
		mUserGroups = mEnvoyAPI.getUserGroups();
	}

	/**
	 * Created lazily on the first call. The constructor calls EnvoyAPI.getUserGroups, so that
	 * first call also loads the groups.
	 */
	public static FEBState getInstance() {
		if(instance == null) {
			instance = new FEBState();
		}
		return instance;
	}

	/**
	 * Returns the live list, not a copy. FEBController.open removes entries from it directly.
	 */
	public ArrayList<EnvoyGroup> getUserGroups() {
		return mUserGroups;
	}
	
	/**
	 * Replaces the list object, so references obtained earlier from getUserGroups no longer
	 * reflect the model.
	 */
	public void updateUserGroups() {
		mUserGroups = mEnvoyAPI.getUserGroups();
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

	/**
	 * The flag decides whether listeners are notified, and false updates silently.
	 * PropertyChangeSupport also skips firing when old and new values are equal and non-null.
	 */
	public void setSelectedProject(EnvoyProject selectedProject, boolean reason) {
		EnvoyProject oldproject = mSelectedProject;
		mSelectedProject = selectedProject;
		if (reason) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.ProjectSelected, oldproject, mSelectedProject);
		}
	}

	public void setSelectedStudy(EnvoyStudy selectedStudy, boolean reason) {
		EnvoyStudy oldStudy = mSelectedStudy;
		mSelectedStudy = selectedStudy;
		if (reason) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.StudySelected, oldStudy, mSelectedStudy);
		}
	}

	public void setSelectedWorkflow(EnvoyWorkflow selectedWorkflow, boolean reason) {
		EnvoyWorkflow oldWorkflow = mSelectedWorkflow;
		mSelectedWorkflow = selectedWorkflow;
		if (reason) {
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.WorkflowSelected, oldWorkflow, mSelectedWorkflow);
		}
	}

	public void setSelectedFileOrFolder(AbstractEnvoyObject selectedFileOrFolder, boolean reason) {
		AbstractEnvoyObject oldFileOrFolder = mSelectedFileOrFolder;
		mSelectedFileOrFolder = selectedFileOrFolder;
		if (reason) {
			// This class fires FileSelected for both files and folders.
			mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.FileSelected, oldFileOrFolder, mSelectedFileOrFolder);
		}
	}

	/**
	 * Clears project, study, workflow and file but fires only one ProjectSelected event, so
	 * listeners see a single event for the whole reset.
	 */
	void clearSelection () {
		// reset all selections except the group
		EnvoyProject oldSelection = mSelectedProject;
		mSelectedProject = null;
		mSelectedStudy = null;
		mSelectedWorkflow = null;
		mSelectedFileOrFolder = null;
		mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.ProjectSelected, oldSelection, mSelectedProject);
	}

	void setGroup(String Id) {
		EnvoyGroup oldGroup = mSelectedGroup;
		mSelectedGroup = mEnvoyAPI.updateGroup(Id);
		mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.GroupSelected, oldGroup, mSelectedProject);
	}

	void setGroup(EnvoyGroup selectedGroup) {
		EnvoyGroup oldGroup = mSelectedGroup;
		mSelectedGroup = mEnvoyAPI.updateGroup(selectedGroup);
		mPropertyChangeSupport.firePropertyChange(EnvoyIntegrationActions.GroupSelected, oldGroup, mSelectedProject);
	}
	/**
	 * Linear search over the loaded groups. Returns null when no id matches, and calls equals on
	 * each group's id.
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
