package com.fensaza.envoyintegration.plugin;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.SimpleEnvoyFile;
import com.fensaza.envoyintegration.browser.FEBState;
import com.fensaza.envoyintegration.comms.BDRCResponse;
import com.fensaza.envoyintegration.comms.BDRCResponseFileUpload;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.WSTaskExecutor;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.application.workspace.manager.WSSampleMgr;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.server.FJServerUtility;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.application.workspace.SWorkspace;
import com.treestar.lib.core.FJEnvoyPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.util.FJProgress;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class FJEnvoyPlugin implements FJEnvoyPluginInterface {
	private Workspace workspace;
	private SElement element;


	/**
	 * The given element may be this plugin's own element, named after the simple class name, or
	 * one holding it as a descendant.
	 */
	public FJEnvoyPlugin(SElement element, SWorkspace workspace) {
		this.workspace = (Workspace) workspace;
		// the given element may be my own element
		if (element.getName().equals(getName()))
			// instance name is my name
			this.element = element;
		else // otherwise look for my element among its children
			this.element = element.findAnyChildWithName(getName());
	}

	public void setElement(SElement element) {
		this.element = element;
	}

	private String getName() {
		return getClass().getSimpleName();
	}
	public String getServerUrl() {
		return EnvoyUtil.getBDRCBaseURL();
	}

	/**
	 * Wraps the plugin element under a new element that also carries the server base URL.
	 */
	public SElement getElement() {
		SElement elem = new SElement(getName());
		elem.setString("uri", getServerUrl());
		elem.setString("name", "FJEnvoyPlugin");

		elem.addContent(new SElement(element));
		return elem;
	}

	/**
	 * openWorkspace - called when opening to make sure we have a local folder to work with the workspace.
	 * @param elem: the workspace element holding the pluginFolder attribute
	 * @return true if the element contains my plugin element
	 */
	public boolean openWorkspace(SElement elem) {
		try {
			// The directory name copied from the element
			String foldername = elem.getString("pluginFolder");

			File folder = new File(foldername);

			// if the existing folder isn't there then we need to get a new one
			if (!folder.exists())
			{
				// try to get unpack folder from the EnvoyFile element (might be null)
				SimpleEnvoyFile simpleFile = null;
				if (element != null && element.getChild("EnvoyFile") != null) {
					simpleFile = new SimpleEnvoyFile(element.getChild("EnvoyFile"));
				}
				folder = EnvoyUtil.getInstance().getUnpackFolder(simpleFile, workspace);
			}

			// Set the absolute folder path on the workspace and in the element
			workspace.setPluginFolder(folder.getAbsolutePath());
			elem.setString("pluginFolder", folder.getAbsolutePath());
		}
		catch (EnvoyException e)
		{
			e.printStackTrace();
		}

		// Make sure my element is there
		return elem.findAnyChildWithName(getName()) != null;
	}
	private EnvoyFile getWorkspaceEnvoyFile(SElement elem) {
		// Is EnvoyFile xml present?
		SElement envoyfileelem = elem.getChild("EnvoyFile");
		if (envoyfileelem == null)
			return null;

		// Convert to EnvoyFile
		EnvoyFile envoyfile = new EnvoyFile();
		envoyfile.setElement(envoyfileelem);

		// Make sure orgs are loaded
		if (FEBState.getInstance().getOrganizations().isEmpty())
			FEBState.getInstance().fetchUserOrganizations();

		// Try to get file object from Cloud to get current information (might have changed names)
		new EnvoyAPI().updateOrganization(envoyfile.getTaskspaceId());
		BDRCOrganization org = FEBState.getInstance().findOrganization(envoyfile.getTaskspaceId());
		if (org == null)
			return envoyfile;

		// Try to get the file from cloud (updated from cloud)
		if (envoyfile.getId() == null || envoyfile.getId().isEmpty())
			return envoyfile;

		// The flag is static and shared, so its previous value is restored in finally even when a
		// lookup throws.
		boolean oldDisplayDupes = AuthML.displayDuplicateFiles;
		try {
			// set this flag, to make sure we allow server to return more than one file object with the same envoypath+name
			AuthML.displayDuplicateFiles = true;

			AbstractEnvoyObject parent = null;
			// The parent is tried as a project, then as a workflow; the one found is refreshed
			// before the file is searched in it.
			EnvoyProject project = org.findProjectWithId(envoyfile.getParentId());
			if (project != null) {
				// Make sure cloud objects are loaded
				new EnvoyAPI().updateProject(org, envoyfile.getParentId(), true);
				parent = project;
			} else {
				EnvoyWorkflow workflow = org.findWorkflowWithId(envoyfile.getParentId());
				if (workflow != null) {
					// Make sure cloud objects are loaded
					new EnvoyAPI().updateWorkflow(org, envoyfile.getParentId(), true);
					parent = workflow;
				}
			}
			EnvoyFile freshFile = parent == null ? null : org.findFileWithId(parent, envoyfile.getId());
			// The cloud copy is used only while its name still equals the stored name; otherwise
			// the element's values are returned.
			if (freshFile != null && freshFile.getName().equals(envoyfile.getName())) {
				return freshFile;
			}
		} finally {
			AuthML.displayDuplicateFiles = oldDisplayDupes;
		}

		// Return from element
		return envoyfile;
	}
	private EnvoyFile findEnvoyFileWithName(BDRCOrganization org, String taskspaceId, String parentId, String envoyPath, String name)
	{
		if (org == null)
			return null;
		for (EnvoyProject p : org.getProjects()) {
			if (p.isDeleted())
				continue;
			for (AbstractEnvoyObject ob : p.getAllFilesAndFolders()) {
				EnvoyFile found = findEnvoyFileWithName(ob, taskspaceId, parentId, envoyPath, name);
				if (found != null)
					return found;
			}
		}
		for (EnvoyWorkflow p : org.getAllWorkflows()) {
			if (p.isDeleted())
				continue;
			for (AbstractEnvoyObject ob : p.getAllFilesAndFolders()) {
				EnvoyFile found = findEnvoyFileWithName(ob, taskspaceId, parentId, envoyPath, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
	private EnvoyFile findEnvoyFileWithName(AbstractEnvoyObject parent, String taskspaceId, String parentId, String envoyPath, String name)
	{
		// A deleted object is skipped together with everything under it.
		if (parent == null || parent.isDeleted())
			return null;
		if (parent instanceof EnvoyFile) {
			EnvoyFile file = (EnvoyFile)parent;
			// Make sure taskspace matches
			if (!file.getTaskspaceId().equals(taskspaceId))
				return null;
			// Check for name
			boolean matchName = file.getName().equals(name);
			// A name matches as given, URI-encoded, or against the decoded stored name, so encoded
			// and plain forms find each other.
			String encodedName = UriUtil.encode(name);
			if (!matchName)
				matchName = file.getName().equals(encodedName);
			String decodedName = UriUtil.decode(file.getName());
			if (!matchName)
				matchName = decodedName.equals(name);
			if (!matchName)
				return null;
			
			// Make sure file has proper parentId
			if (parentId != null && !parentId.equals(file.getParentId())) {
				// Did not match, try to match using envoyPath
				if (envoyPath != null && !envoyPath.isEmpty() && file.getParent() != null && envoyPath.endsWith(file.getParent().getName()))
					return file;
				return null;
			}
			return file;
		} else if (parent instanceof EnvoyFolder) {
			for (AbstractEnvoyObject child : parent.getAllFilesAndFolders()) {
				EnvoyFile found = findEnvoyFileWithName(child, taskspaceId, parentId, envoyPath, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public void save(SElement elem)
	{
		// While the application quits, saving runs on the calling thread instead of the task
		// executor.
		save(elem, !ApplicationInfo.getApplication().isQuitting());
	}
	private void save(SElement elem, boolean backgroundTask)
	{
		// Make sure we are authenticated
		EnvoyUtil.getInstance().authenticateEnvoy();

		// Did we already save to Cloud?
		SElement servers = elem.getChild("Servers");
		SElement plugin = servers == null ? null : servers.findAnyChildWithName(getName());
		if (plugin == null)
			return;
		SElement envoyfileelem = plugin.getChild("EnvoyFile");
		if (envoyfileelem == null)
			return;

		// Check for lock
		EnvoyFile envoyFile = new EnvoyFile();
		envoyFile.setElement(envoyfileelem);
		// Only a workspace already in the cloud (it has an id) is checked for a lock; when locked
		// the user may save under a new name, and this save stops either way.
		if (!StringUtil.isEmptyOrWhite(envoyFile.getId())) {
			// User edit, we must be able get lock information
			boolean fileIsLocked = new EnvoyAPI().isFileLocked(envoyFile.getId());
			if (fileIsLocked) {
				String msg = "The workspace it is locked by another user, it is needed to save as a new name.\n" +
						"Would you like to continue?";
				if (SDialogs.confirm(new DictKey(msg), false))
					EnvoyUtil.getInstance().doSaveToEnvoy(workspace);
				return;
			}
		}

		// We need to save
		if (backgroundTask)
			// Save to Taskspace on background thread
			WSTaskExecutor.execute(new Runnable() {
				public void run() {
					doSave(elem);
				}
			});
		else
			// Save to Taskspace immediately
			doSave(elem);

	}
	private void updateWorkspaceParentProjectOrWorkflow(String parentId, String parentType, String taskspaceId)
	{
		BDRCOrganization org = FEBState.getInstance().findOrganization(taskspaceId);
		if ("project".equals(parentType)) {
			// Make sure cloud objects are loaded
			new EnvoyAPI().updateProject(org, parentId, true);
		}
		else if ("workflow".equals(parentType)) {
			// Make sure cloud objects are loaded
			new EnvoyAPI().updateWorkflow(org, parentId, true);
		}
	}
	private void doSave(SElement elem)
	{
		// Always ask for authentication
		EnvoyUtil.getInstance().authenticateEnvoy();

		SElement servers = elem.getChild("Servers");
		SElement plugin = servers == null ? null : servers.findAnyChildWithName(getName());
		if (plugin == null)
			return;

		SElement envoyfileelem = plugin.getChild("EnvoyFile");
		EnvoyFile envoyFile = getWorkspaceEnvoyFile(plugin);
		if (envoyFile == null)
			return;

		// Ask for parent Id
		AbstractEnvoyObject parentObj = new EnvoyAPI().findParentProjectOrWorkflow(envoyFile);
		// A previously saved file must have a parent project or workflow; a new file without id
		// continues with a null parent.
		if (envoyFile.getId() != null && !envoyFile.getId().isEmpty() && parentObj == null)
		{
			SDialogs.notify("Failed to save " + envoyFile.getName() + " because no parent project or workflow was found.");
			return;
		}

		// Refresh the parent project or workflow from the cloud
		if (parentObj != null)
		{
			updateWorkspaceParentProjectOrWorkflow(parentObj.getId(), parentObj.getType(), envoyfileelem.getString("taskspaceId"));
		}

		// check for newer file with same name at same location
		EnvoyFile newerFile = new EnvoyAPI().checkForNewerWorkspaceWithSameName(envoyFile);
		if (newerFile != null) {
			String msg = "A newer version of this workspace was saved by\n another user at ";
			String createdAt = newerFile.getCreatedAt();
			SimpleDateFormat fmt = new SimpleDateFormat("MMM/d/yyyy hh:mm a");
			try
			{
				// Shown in the local default time zone; if parsing fails the raw string goes into
				// the message.
				createdAt = fmt.format(Date.from(Instant.parse(newerFile.getCreatedAt())));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			msg += createdAt + ".\n";
			msg += "Saving this workspace with the same name will \nmake that version available only by download \nthrough the website.\n";
			msg += "Would you like to continue?";

			if (!SDialogs.confirm(new DictKey(msg), false))
				return;
		}

		// Get the folder inside project or workflow already exists from previous save
		String folder = null;
		if (envoyfileelem != null) {
			// An explicit envoyPath attribute wins; otherwise folder ancestors are joined, e.g.
			// folder "b" inside folder "a" gives "a/b", stopping at the first non-folder.
			if (!envoyfileelem.hasAttribute("envoyPath")) {
				// Build the path from the parent folders
				String s = "";
				for (AbstractEnvoyObject obj = envoyFile.getParent(); obj != null && "folder".equals(obj.getType()); obj = obj.getParent())
					s = obj.getName() + "/" + s;
				// Remove ending slash
				if (s.endsWith("/"))
					s = s.substring(0, s.length() - 1);
				folder = s;
			} else {
				// Use the envoyPath value if present
				folder = envoyfileelem.getString("envoyPath");
			}

			// ACS workspace to convert to envoy workspace
			if (envoyfileelem.getBool("convertACS"))
			{
				String oldParentFolderForACS = elem.getString("pluginFolder");
				// Keyed by raw paths and by paths resolved against the old plugin folder, so
				// references written in either form are replaced.
				Map<String, String> oldReferencesForACS = makeMap(this.element.getChild("References"), oldParentFolderForACS);
				try {
					updateACSReferencesToEnvoy(elem, oldReferencesForACS);
				} catch (EnvoyException e) {
					e.printStackTrace();
				}
			}
		}
		// Effectively final copies for use inside the save lambda.
		final String envoyFolder = folder;
		// Envoy workspace uploading to same folder (pluginFolder) from previous open
		// Known local references are translated to their cloud refs
		Map<String, String> oldReferences = makeMap(this.element.getChild("References"));
		List<EnvoyFileXMLReference> newReferences = new ArrayList<>();
		try {
			// this will normalize the relative uri references to the folder inside the project or workflow of the workspace file
			// note that this code will handle the case of when the uri starts with envoyRef
			updateUriReferencesToEnvoy(elem, oldReferences, newReferences, envoyFolder);
		} catch (EnvoyException e) {
			e.printStackTrace();
		}

		// caching option, will allow us to use the files inside this computer (will not destroy existing files)
		boolean cacheFiles = true;
		// Asked only when files will be uploaded; otherwise caching stays on.
		if (newReferences.size() > 0)
			cacheFiles = SDialogs.confirm(new DictKey("Would you like to cache the data in this workspace locally so it can be accessed on this computer without re-downloading?"), true);
		final boolean doCacheFiles = cacheFiles;

		// Start progress view
		FJProgress progress = null;
		// One point per file plus one for the workspace; progress shows only when at least two
		// files are uploaded.
		int progressPoints = newReferences.size() + 1;
		if (progressPoints > 2) {
			progress = new FJProgress();
			progress.startProgress(workspace.getFrame(), new DictKey("Uploading to BD Research Cloud"), progressPoints);
		}

		// Prepare the temp file for the upload
		File tempFile = new File(HomeEnv.getInstance().getUserTempFolder(), "wspUploading" + File.separatorChar + envoyFile.getName());
		// A leftover file of the same name is removed first, the folder created, and the temp file
		// deleted when the JVM exits.
		tempFile.delete();
		tempFile.getParentFile().mkdirs();
		tempFile.deleteOnExit();

		// write and upload the workspace
		FJApplication.saveWorkspace((application, uploadProgress) -> {
				try {
					application.getWindow().setStatus("Uploading ...");
					// Referenced files are uploaded before the XML is written, because uploadFiles
					// rewrites the reference attributes in elem to cloud refs; writing first would
					// upload the local paths.
					if (envoyFile != null && !newReferences.isEmpty())
					{
						// do upload operation
						BDRCResponse response = uploadFiles(envoyFile, parentObj, envoyFolder, elem, oldReferences, newReferences, uploadProgress, doCacheFiles);
						if (!response.success) {
							if (uploadProgress != null) {
								uploadProgress.endProgress();
								// Cleared so the finally block does not end the progress a second
								// time.
								uploadProgress = null;
							}
							// 403 gets a permission notice; 720 (cancelled) and 700 (the code
							// uploadFiles starts with) end without offering ACS; any other failure
							// offers it.
							if (response.responseCode == BDRCResponse.FORBIDDEN)
								SDialogs.notify("No permission to upload files to project or workflow");
							else if (response.responseCode != BDRCResponse.UPLOAD_CANCELLED && response.responseCode != BDRCResponse.NO_RESPONSE)
								promptToSaveToACS();
							return "Failed to upload files";
						}
					}

					// Remove references from plugin element
					plugin.removeChild("References");

					// Remove pluginFolder attribute
					elem.removeAttribute("pluginFolder");
					elem.removeAttribute("nonAutoSaveFileName");
					String id = envoyFile.getId();
					String createdDate = "";

					// write workspace to a temporary file
					new XMLUtil().write(elem, tempFile);
					if (uploadProgress != null)
						uploadProgress.stepProgress();

					// Once references are updated, upload it
					String uniqueName;
					if (envoyFolder != null && !envoyFolder.isEmpty())
						uniqueName = envoyFolder + "/" + tempFile.getName();
					else
						uniqueName = tempFile.getName();
					String uploadMode = "overwrite";
					BDRCResponseFileUpload response = null;
					{
						response = new EnvoyAPI().uploadFile(tempFile, uniqueName, uploadMode, envoyFile.getGroupId(), envoyFile.getTaskspaceId(), envoyFile.getParentId(), true, false);
						if (!response.success) {
							if (uploadProgress != null) {
								uploadProgress.endProgress();
								uploadProgress = null;
							}
							if (response.responseCode == BDRCResponse.FORBIDDEN) {
								SDialogs.notify("No permission to upload FensaZa workspace to project or workflow");
								return "No permission for upload";
							}
							if (response.responseCode == BDRCResponse.BAD_REQUEST) {
								SDialogs.notify("Could not upload file (cannot create folders under workflows)");
								return "Bad request";
							}
							if (response.responseCode != BDRCResponse.UPLOAD_CANCELLED)
								promptToSaveToACS();
							return "Failed to upload workspace";
						}
						// Update created date and id
						AbstractEnvoyObject resultFile = response.uploadedFile;
						if (resultFile != null) {
							id = resultFile.getId();
							createdDate = resultFile.getCreatedAt();
						}
						else // if could not get new object, use the current time
							createdDate = Instant.now().toString();	// now
					}
					// Update saved element
					SElement envoyFileElement = envoyFile.getElement();
					envoyFileElement.setString("createdAt", createdDate);
					envoyFileElement.setString("id", id);
					envoyFile.setElement(envoyFileElement);

					// Update version, date and id of the plugin's EnvoyFile element
					SElement envoyFileChild = this.element.getChild("EnvoyFile");
					if (envoyFileChild != null) {
						// After continuing over a newer cloud version, numbering follows it: local
						// version 3 with newer version 5 becomes 6; otherwise 3 becomes 4.
						envoyFileChild.setInt("version", newerFile == null ? envoyFileChild.getInt("version") + 1 : newerFile.getVersion() + 1);
						envoyFileChild.setString("createdAt", createdDate);
						envoyFileChild.setString("id", id);
					}
				} finally {
					// End progress view
					if (uploadProgress != null)
						uploadProgress.endProgress();
				}
				application.getWindow().setStatus("Upload complete", 4000);
				return "Success";
		}, workspace, progress);
	}
	private void promptToSaveToACS() {
		if (SDialogs.confirm(new DictKey("FensaZa was unable to upload files to\nBD Research Cloud.\n\nWould you like to save your analysis as an ACS file?")))
		{
			// open up save window
			workspace.getDoc().doSaveACS();
		}
	}
	private BDRCResponse uploadFiles(EnvoyFile file, AbstractEnvoyObject parentObj, String envoyFolder, SElement wsp, Map<String, String> oldReferences, List<EnvoyFileXMLReference> newReferences, FJProgress progress, boolean doCacheFiles)
	{
		// Starts as a failure with code 700; only getting through all uploads sets success and
		// 200.
		BDRCResponse response = new BDRCResponse(BDRCResponse.NO_RESPONSE, "");

		// Upload each file
		EnvoyUtil envoyUtil = EnvoyUtil.getInstance();

		// Remove non-existing files from upload list
		List<EnvoyFileXMLReference> nonExistingFiles = new ArrayList<>();
		for (EnvoyFileXMLReference file2Upload : newReferences)
		{
			File fileOnDisk = new File(file2Upload.localFilePath);
			if (!fileOnDisk.exists())
				nonExistingFiles.add(file2Upload);
		}
		if (!nonExistingFiles.isEmpty())
		{
			String msg = "Some files to be uploaded are missing.\nDo you want to continue?\n";
			for (EnvoyFileXMLReference file2Upload : nonExistingFiles)
				msg += file2Upload.localFilePath + "\n";
			boolean proceed = SDialogs.confirm(new DictKey(msg), false);
			if (!proceed)
			{
				response.responseMsg = "Files to be uploaded are missing";
				// 710 is not among the codes for which doSave skips the ACS prompt.
				response.responseCode = BDRCResponse.MISSING_FILES_FOR_UPLOAD;
				return response;
			}
			else
			{
				// do not upload nonExistingFiles anymore
				newReferences.removeAll(nonExistingFiles);

				// advance progress by nonExistingFiles.size();
				for (EnvoyFileXMLReference file2Upload : nonExistingFiles)
				{
					if (progress != null)
						progress.stepProgress();
				}
			}
		}

		// Build the folder path of the workspace file
		String folderPath = "";
		for (AbstractEnvoyObject parent = file.getParent(); parent != null && "folder".equals(parent.getType()); parent = parent.getParent())
			folderPath = parent.getName() + "/" + folderPath;
		if (folderPath.endsWith("/"))
			folderPath = folderPath.substring(0, folderPath.length() - 1);

		// Upload each file
		for (EnvoyFileXMLReference file2Upload : newReferences)
		{
			File fileOnDisk = new File(file2Upload.localFilePath);
			if (!fileOnDisk.exists())
			{
				System.out.println("FJEnvoyPlugin file to upload does not exist: " + fileOnDisk.getAbsolutePath());
			}
			if (progress != null)
				progress.stepProgress();
			// With folderPath "a/b", envoyPath "a/b/c" is used as is and "c" becomes "a/b/c"; an
			// empty folderPath is a prefix of every envoyPath, which is then used unchanged.
			String uniqueName = folderPath + "/" + file2Upload.envoyPath;
			if (file2Upload.envoyPath.startsWith(folderPath))
				uniqueName = file2Upload.envoyPath;
			String uploadMode = "overwrite";
			// The file name is appended, e.g. "a/b/c/x.fcs"; an empty path gives just "x.fcs".
			if (uniqueName != null && !uniqueName.isEmpty()) {
				uniqueName += "/" + fileOnDisk.getName();
			}
			else {
				uniqueName = fileOnDisk.getName();
			}
			BDRCResponseFileUpload upload = new EnvoyAPI().uploadFile(fileOnDisk, uniqueName, uploadMode, file.getGroupId(), file.getTaskspaceId(), file.getParentId(), false, false);
			if (!upload.success)
				return upload;

			// Cancellation is checked after each upload, so the file in progress is always sent
			// completely.
			if (progress != null && progress.progressIsCancelled()) {
				response.responseMsg = "Upload operation cancelled";
				response.responseCode = BDRCResponse.UPLOAD_CANCELLED;
				return response;
			}
		}

		// Refresh taskspace details after uploading
		response.success = true;
		response.responseCode = BDRCResponse.SUCCESS;

		BDRCOrganization org = FEBState.getInstance().findOrganization(file.getTaskspaceId());

		// Refresh the parent project or workflow if known
		String parentId = parentObj == null ? file.getParentId() : parentObj.getId();
		String parentType = parentObj == null ? "project" : parentObj.getType();
		if (parentObj == null)
		{
			System.out.println("\n********** FJEnvoyPlugin.uploadFiles did not call updateWorkspaceParentProjectOrWorkflow");
		}
		else
		{
			updateWorkspaceParentProjectOrWorkflow(parentId, parentType, file.getTaskspaceId());
		}


		// Refs for uploaded files go into the plugin's own References element, created when
		// absent.
		SElement refs = element.getChild("References");
		if (refs == null)
		{
			// Add it
			refs = new SElement("References");
			element.addContent(refs);
		}
		for (EnvoyFileXMLReference file2Upload : newReferences)
		{
			// Find the uploaded file in the cloud
			File fileOnDisk = new File(file2Upload.localFilePath);
			// The refreshed organization is searched by file name; the first non-deleted match in
			// projects, then workflows, becomes the ref.
			EnvoyFile file4ref = findEnvoyFileWithName(org, file.getTaskspaceId(), file.getParentId(), file2Upload.envoyPath, fileOnDisk.getName());

			if (file4ref != null) {
				if (doCacheFiles) {
					// Cache the file on disk, if option is set
					EnvoyAPI.cacheFile(fileOnDisk, file4ref);
				}

				String envoyRef = envoyUtil.createEnvoyFileRefFromFile(file4ref);
				file2Upload.envoyRef = envoyRef;
				// Update ref in workspace XML
				for (SElement e : file2Upload.elements)
				{
					if (AuthML.outputResponsesToConsole)
						System.out.println("\nFJEnvoyPlugin.uploadFiles replacing " + file2Upload.attribName + " original: " + e.getString(file2Upload.attribName) +
							" new: " + envoyRef);
					// Every element grouped under this file gets the new ref in the attribute
					// named by the entry.
					e.setString(file2Upload.attribName, envoyRef);
				}
				// Also write new ref to this element
				SElement newref = new SElement("Reference");
				newref.setString("path", fileOnDisk.getAbsolutePath());
				newref.setString("uri", envoyRef);
				refs.addContent(newref);
			}
			else if (AuthML.outputResponsesToConsole)
				System.out.println("\nFJEnvoyPlugin.uploadFiles did not findEnvoyFileWithName " + fileOnDisk.getName());
		}

		// Update samples, imported parameters and images with the new refs
		updateWorkspaceEnvoyRefs(newReferences, wsp);

		return response;
	}
	private void updateWorkspaceEnvoyRefs(List<EnvoyFileXMLReference> references, SElement wsp) {
		// need to update everything which might be a reference inside the workspace

		List<SElement> images = getAllChildElementsNamed("Image", wsp.getChild("LayoutEditor"), new ArrayList<>());

		WSSampleMgr samples = workspace.getSampleMgr();
		for (EnvoyFileXMLReference ref : references)
		{
			// A file not found again after its upload has no cloud ref, so its references stay local.
			if (ref.envoyRef == null)
				continue;
			// update samples to set fcs file reference
			try {
				Sample sample = samples.findSample(FJFileRefFactory.make(ref.localFilePath));
				if (sample != null)
					sample.makeEnvoyReference(ref.envoyRef);
			} catch (IOException e) {
				e.printStackTrace();
			}

			for (SElement elem : ref.elements)
			{
				if (FJServerUtility.elementMayHaveOutputFile(elem.getName()))
				{
					// Update Imported Parameters to my new envoyref, relative urls are not supported for imported parameters
					for (Sample sample : samples.getSamples()) {
						List<DerivedParameter> params = sample.getDerivedParameters();
						for (DerivedParameter param : params) {
							if (param.isImported())
							{
								ImportedParameter imported = (ImportedParameter)param;
								if (imported.getFilePath().equals(ref.localFilePath))
								{
									imported.makeEnvoyReference(ref.envoyRef);
								}
							}
						}
					}
				}
				else if ("Image".equals(elem.getName()))
				{
					for (SElement e : images)
					{
						// May be part of widget
						if (e.getString("url").endsWith(ref.localFilePath))
							e.setString("url", ref.envoyRef);
					}

				}
			}
		}
	}
	private List<SElement> getAllChildElementsNamed(String name, SElement elem, List<SElement> found) {
		if ("Image".equals(elem.getName()))
			found.add(elem);
		for (SElement child : elem.getChildren())
		{
			getAllChildElementsNamed(name, child, found);
		}
		return found;
	}
	private Map<String, String> makeMap(SElement references)
	{
		Map<String, String> map = new HashMap<>();
		if (references == null)
			return map;
		List<SElement> refs = references.getChildren("Reference");
		for (SElement ref : refs)
		{
			String localFilePath = ref.getString("path");
			// Keys are kept without "file:" to match findEnvoyRef, which strips it from the lookup
			// path too.
			if (localFilePath.startsWith("file:"))
				localFilePath = localFilePath.substring("file:".length());
			String envoyRef = ref.getString("uri");
			map.put(localFilePath, envoyRef);
		}
		return map;
	}
	private Map<String, String> makeMap(SElement references, String baseref)
	{
		Map<String, String> map = new HashMap<>();
		if (references == null)
			return map;
		boolean isWindows = HomeEnv.isWindows();
		List<SElement> refs = references.getChildren("Reference");
		for (SElement ref : refs)
		{
			String localFilePath = ref.getString("path");
			String envoyRef = ref.getString("uri");
			// Each reference is stored twice: under its raw path and under a "file:" URI, resolved
			// against baseref when that file exists there.
			map.put(localFilePath, envoyRef);

			if (localFilePath.startsWith("file:"))
				localFilePath = localFilePath.substring("file:".length());

			if (isWindows)
				localFilePath = UriUtil.cleanupWindowsPrefix(localFilePath);

			// make sure the path starts with a slash
			if (!localFilePath.startsWith("/"))
			{
				// new File(URI) needs an absolute file URI, hence the leading slash: "data/x.fcs"
				// becomes "file:/data/x.fcs".
				localFilePath = "/" + localFilePath;
			}

			String absoluteUri = "file:" + localFilePath;

			try {
				URI uri = new URI(absoluteUri);
				File file = new File(uri);

				// resolve the path against the base folder
				File absoluteFile = new File(baseref, file.getPath());
				if (absoluteFile.exists()) {
					absoluteUri = absoluteFile.toURI().toString();
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			map.put(absoluteUri, envoyRef);
		}
		return map;
	}

	public void endSession() {
	}

	public String getVersion() {

		return "1.2";
	}

	/**
	 * Finds the cloud ref from hash path -> ref
	 */
	private String findEnvoyRef(String localFilePath, Map<String, String> refs) {
		if (refs == null)
			return null;

		// Same stripping as makeMap, so "file:/a/x.fcs" and "/a/x.fcs" find the same entry.
		if (localFilePath.startsWith("file:"))
			localFilePath = localFilePath.substring("file:".length());

		// Check hash to find new ref
		return refs.get(localFilePath);
	}

	private class EnvoyFileXMLReference {
		List<SElement> elements = new ArrayList<>();
		String attribName;
		String localFilePath;
		String envoyPath;
		String envoyRef;
		public EnvoyFileXMLReference(String attribName, String localFilePath, String envoyPath) {
			this.attribName = attribName;
			this.localFilePath = localFilePath;
			this.envoyPath = envoyPath;
		}
		@Override
		public String toString() {
			return "Ref:" + attribName + " -> " + localFilePath + " : " + envoyPath;
		}
	}

	/**
	 * Collects the local file references of the workspace that need to be uploaded,
	 * replacing those that already have a known cloud ref.
	 */
	private void updateUriReferencesToEnvoy(SElement wspElem, Map<String, String> oldReferences, List<EnvoyFileXMLReference> newReferences, String parentFolderOfWspFile) throws EnvoyException
	{
		// Subtrees that cannot hold a uri, output file or server reference are skipped whole.
		if (FJServerUtility.elementAndChildrenDoNotHaveUriOrOutputFileOrServer(wspElem.getName()))
			return;

		if (FJServerUtility.elementMayHaveUri(wspElem.getName()))
		{
			updateXMLElement(wspElem, "uri", parentFolderOfWspFile, oldReferences, newReferences);
		}
		else if (FJServerUtility.elementMayHaveOutputFile(wspElem.getName()))
		{
			// Output-file elements use their own name attribute as cloud folder, not the workspace
			// folder; without a name, the workspace folder.
			String name = wspElem.hasAttribute("name") ? wspElem.getString("name") : parentFolderOfWspFile;
			updateXMLElement(wspElem, "importFile", name, oldReferences, newReferences);
		}
		else if ("Image".equals(wspElem.getName()))
		{
			SElement parent = wspElem.getParentSElement();
			SElement grandparent = parent == null ? null : parent.getParentSElement();
			// The name comes from two levels up: folder "a" and name "L" give "a/L", an empty
			// folder gives "L", no name gives the folder alone.
			String name = grandparent == null ? null : grandparent.hasAttribute("name") ? grandparent.getString("name") : null;
			String uri = name == null ? parentFolderOfWspFile : parentFolderOfWspFile.isEmpty() ? name : parentFolderOfWspFile + "/" + name;
			updateXMLElement(wspElem, "url", uri, oldReferences, newReferences);
		}

		for (SElement child : wspElem.getChildren())
		{
			// Children get the workspace folder, not the path chosen for this element.
			updateUriReferencesToEnvoy(child, oldReferences, newReferences, parentFolderOfWspFile);
		}
	}
	private void updateXMLElement(SElement elem, String elemAttr, Map<String, String> oldRefs)
	{
		String oldref = elem.getString(elemAttr);
		String newref = oldRefs.get(oldref);
		// Looks up the raw value first, then the value without "file:", matching keys stored
		// either way.
		if (newref == null && oldref.startsWith("file:"))
			newref = oldRefs.get(oldref.substring("file:".length()));
		if (newref != null)
			elem.setString(elemAttr, newref);
	}
	private void updateXMLElement(SElement elem, String elemAttr, String envoyPath, Map<String, String> oldRefs, List<EnvoyFileXMLReference> newReferences)
	{
		EnvoyFileXMLReference newReference;
		String oldref = elem.getString(elemAttr);
		if (oldref.isEmpty() || oldref.startsWith("envoyref://"))
			// was already converted
			return;

		// see if refs has a match
		String newref = findEnvoyRef(oldref, oldRefs);
		// A file already mapped in the References element gets its cloud ref at once and is not
		// uploaded again.
		if (newref != null)
		{
			elem.setString(elemAttr, newref);
		}
		else
		{
			// normalize local URI to envoy relative URI
			try
			{
				// convert to local absolute URI
				URI uri = new URI(oldref);
				File refFile = "file".equalsIgnoreCase(uri.getScheme()) ? new File(uri) : new File(oldref);
				String pluginFolder = workspace.getPluginFolder();
				if (pluginFolder != null && !pluginFolder.isEmpty())
				{
					String refFilePath = refFile.getAbsolutePath();
					// Derives the parent directory by cutting the file name and one separator off
					// the absolute path; for "/w/data/a.fcs" (14 chars) and name "a.fcs" (5 chars)
					// it keeps the first 8, "/w/data".
					String refFolderPath = refFilePath.substring(0, refFilePath.length() - refFile.getName().length() - 1);
					if ((refFolderPath + File.separator).startsWith(pluginFolder + File.separator))
					{
						// The plugin-folder prefix and a leading separator are dropped, so with
						// plugin folder "/w" the example gives "data"; a base envoyPath "P" then
						// makes it "P/data".
						String newpath = refFolderPath.substring(pluginFolder.length());
						if (newpath.startsWith(File.separator))
							newpath = newpath.substring(1);
						// get base ref
						SElement envoyFileElem = this.element.getChild("EnvoyFile");
						String base = envoyFileElem == null ? "" : envoyFileElem.getString("envoyPath");
						if (!base.isEmpty())
							newpath = base + "/" + newpath;
						// quoteReplacement escapes a Windows backslash, so as a pattern it matches
						// one literal separator; the cloud path always uses "/".
						envoyPath = newpath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
					}
				}
				// From here the absolute local path identifies the file, both for grouping below
				// and as the path recorded after upload.
				oldref = refFile.getAbsolutePath();
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}

			// Elements pointing at the same file share one entry, so each file is uploaded once
			// and every referencing element is rewritten; the entry keeps the attribute name of
			// the first element found.
			for (EnvoyFileXMLReference r : newReferences)
			{
				if (r.localFilePath.equals(oldref))
				{
					newReference = r;
					newReference.elements.add(elem);
					return;
				}
			}
			{
				newReference = new EnvoyFileXMLReference(elemAttr, oldref, envoyPath);
				newReferences.add(newReference);
				newReference.elements.add(elem);
			}
		}
	}

	/**
	 * Returns the envoyref if the file is found in the plugin's References element, else null
	 */
	public String findEnvoyReference(String filePath) {
		// <Servers><FJEnvoyPlugin><EnvoyFile ... /><References><Reference path="..." uri="envoyref://..."/>
		if (this.element == null)
			return null;
		// Find References
		SElement references = this.element.getChild("References");
		if (references == null)
			return null;

		// Both sides lose the "file:" prefix before comparing.
		if (filePath.startsWith("file:"))
			filePath = filePath.substring("file:".length());
		// Find my reference
		List<SElement> refs = references.getChildren();
		for (SElement ref : refs)
		{
			String path = ref.getString("path");
			if (path.startsWith("file:"))
				path = path.substring("file:".length());
			if (path.equals(filePath))
				return ref.getString("uri");
		}
		return null;
	}
	/**
	 * Finds the local filePath given an envoyRef in the plugin local element
	 */
	public String findLocalReference(String uri) {
		if (this.element == null)
			return null;
		// Find References
		SElement references = this.element.getChild("References");
		if (references == null)
			return null;
		// Find my reference
		List<SElement> refs = references.getChildren();
		for (SElement ref : refs)
		{
			String envoyRef = ref.getString("uri");
			if (envoyRef.equals(uri))
				return ref.getString("path");
		}
		return null;
	}

	public void updateLocalReference(String localFilePath, String uri) {
		// <Servers><FJEnvoyPlugin><EnvoyFile ... /><References><Reference path="..." uri="envoyref://..."/>
		if (this.element == null)
			return;
		// Find References
		SElement references = this.element.getChild("References");
		if (references == null) {
			// Add it
			references = new SElement("References");
			this.element.addContent(references);
		}
		// Find my reference
		List<SElement> refs = references.getChildren();
		// Entries are keyed by uri: an existing uri gets its path replaced, otherwise a new
		// Reference is added.
		for (SElement ref : refs)
		{
			String envoyRef = ref.getString("uri");
			if (envoyRef.equals(uri))
			{
				ref.setString("path", localFilePath);
				return;
			}
		}
		// Add new ref
		SElement newref = new SElement("Reference");
		newref.setString("path", localFilePath);
		newref.setString("uri", uri);
		references.addContent(newref);
	}

	public void updateEnvoyWorkspace(SElement envoyFileElem, Map<String, String> references) {
		// Update EnvoyFile attr
		SElement eFileElem = this.element.getChild("EnvoyFile");
		// A null element removes the stored EnvoyFile; otherwise attributes are copied into the
		// existing one, or the given element is added.
		if (envoyFileElem != null)
		{
			if (eFileElem == null)
				this.element.addContent(envoyFileElem);
			else
				eFileElem.copyAttributes(envoyFileElem);
		}
		else if (eFileElem != null)
		{
			// Remove this
			this.element.removeContent(eFileElem);
		}

		// Update references
		if (references == null || references.isEmpty())
			return;
		SElement referencesElem = this.element.getChild("References");
		if (referencesElem == null)
		{
			// Add it
			referencesElem = new SElement("References");
			this.element.addContent(referencesElem);
		}
		// add new items
		for (String key : references.keySet())
		{
			SElement newitem = new SElement("Reference");
			newitem.setString("path", key);
			newitem.setString("uri", references.get(key));
			referencesElem.addContent(newitem);
		}
	}

	@Override
	public String toString()
	{
		return this.element.toString();
	}

	/**
	 * Replaces the local file references of a workspace converted from ACS with their cloud refs
	 */
	private void updateACSReferencesToEnvoy(SElement wspElem, Map<String, String> oldReferences) throws EnvoyException
	{
		if (FJServerUtility.elementAndChildrenDoNotHaveUriOrOutputFileOrServer(wspElem.getName()))
			return;

		if (FJServerUtility.elementMayHaveUri(wspElem.getName()))
		{
			updateXMLElement(wspElem, "uri", oldReferences);
		}
		else if (FJServerUtility.elementMayHaveOutputFile(wspElem.getName()))
		{
			updateXMLElement(wspElem, "importFile", oldReferences);
		}
		else if ("Image".equals(wspElem.getName()))
		{
			updateXMLElement(wspElem, "url", oldReferences);
		}

		for (SElement child : wspElem.getChildren())
		{
			updateACSReferencesToEnvoy(child, oldReferences);
		}
	}
}
