/*
 * Client for the cloud REST API behind EnvoyDownloader. It logs in for a bearer token, loads
 * organizations, projects, workflows, folders and files into the FEBState object tree, and
 * uploads, downloads and deletes files. Each request method first stores a RequestTypes value in
 * requestType and then calls sendHttpsGET, sendHttpsPOST or sendHttpsDELETE, which choose their
 * response handling from that field and leave a GET's parsed body in responseJSON for a parse
 * method to read. The token sits in the static BDRCJWT shared by all instances, with the string
 * "unset" meaning none. Parsers find their organization through currentOrganizationId, and loaders
 * that recurse over pages or folders overwrite responseJSON as they go; nested reloads use fresh
 * EnvoyAPI instances.
 */
package com.fensaza.envoyintegration.comms;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCGroup;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.BDRCProject;
import com.fensaza.envoyintegration.BDRCUriManager;
import com.fensaza.envoyintegration.BDRCWorkflow;
import com.fensaza.envoyintegration.EnvoyDownloader;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.SimpleEnvoyFile;
import com.fensaza.envoyintegration.browser.FEBState;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.fensaza.cloudintegration.comms.CloudResponseHandler;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.logging.ActionLoggerManager;
import com.treestar.lib.logging.SimpleLoggable;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvoyAPI  implements EnvoyDownloader {

	boolean testWorldwideURLs = false;

	/**
	 * Each value tells the shared send methods how to treat a response: sendHttpsGET parses the
	 * JSON body for the listing, session, profile, file and upload values, writes the body to disk
	 * for download, and extracts a presigned URL for getPresignedDownloadURL; sendHttpsPOST reads
	 * a token for login; sendHttpsDELETE reads the body for the three delete values.
	 */
	public enum RequestTypes {
		login, SESSION, USER_PROFILE, ORG_PROJECTS, ORG_GROUPS, ORG_WORKFLOWS, ORG_FILES, WORKFLOW_FILES
		, download, downloadFileContents, upload, PROJECT_FILES, PROJECT_FOLDERS, GET_FILE, FILES_DELETE, PROJECT_DELETE, WORKFLOW_DELETE, getPresignedDownloadURL;
	}

	/**
	 * Static, so the most recent login dialog is kept across instances; openLoginDialogIfNeeded
	 * builds a new one for every prompt.
	 */
	private static EnvoyLoginDialog loginDialog;

	// JSON keys:
	private static final String USERNAME_KEY = "email";
	private static final String PASSWORD_KEY = "password";
	private static final String BDRC_API_BASE_URL = "https://api.bdresearchcloud.com";
	private static final String BDRC_WEB_URL = "https://bdresearchcloud.com";
	/**
	 * Every request method sets this before calling a send method, and those methods, the response
	 * reader and the request-cache logging all branch on it, so a request sent without setting it
	 * is handled as whatever request ran last.
	 */
	private RequestTypes requestType;

	/**
	 * Parsed body of the latest GET; sendHttpsGET sets it to null before each request, so a failed
	 * or unparsable request leaves null and the parse methods return early.
	 */
	private JSONObject responseJSON;

	private static final boolean RequireGroup = false;
	/**
	 * Filled by parseSessionResponseJSON and returned by fetchOrganizations, which clears it first
	 * so repeated fetches do not pile up entries.
	 */
	private ArrayList<BDRCOrganization> organizationsList = new ArrayList<BDRCOrganization>();
	/**
	 * Parse methods look their organization up in FEBState by this id, so each submit method sets
	 * it before sending; it also becomes the organization id of the files, folders and workflows
	 * built from responses.
	 */
	private String currentOrganizationId = "";

	/**
	 * Bearer token shared by every instance; "unset" means no token. It is replaced by a login
	 * response in sendHttpsPOST or, on the next GET, by a non-empty JWT cached in CloudAuthInfo.
	 */
	private static String BDRCJWT = "unset";
	/**
	 * Overwritten by the presignedUrl attribute of a getPresignedDownloadURL response, which is
	 * then fetched as the download source.
	 */
	private String presignedDownloadURL = "mURL";
	/**
	 * Set by doDownload only after the whole body is written; submitDownloadRequestToEnvoy sets it
	 * to null first, so null afterwards means the download did not complete.
	 */
	private File downloadedZipFile;
	/**
	 * Destination for doDownload: an absolute path is used as given, a relative one is placed
	 * under the user temp folder.
	 */
	private String zipFileName = "EnvoyZipFile";
	/**
	 * File name under the user temp folder used when zipFileName is null or empty; doDownload
	 * empties it after each download.
	 */
	private String downloadingFileName = "";
	private boolean firstTry = true;	// to allow do-over for certificate issues
	private boolean loginWithCredentials = false;	// testLoginToEnvoy: send the given e-mail/password, not a cached JWT
	int retry = 0;


	@Override
	public String getBDRC_API_URL() {
		return BDRC_API_BASE_URL;
	}
	
	@Override
	public String getBDRC_Web_URL() {
		return BDRC_WEB_URL;
	}


	@Override
	public ArrayList<EnvoyGroup> getUserGroups() {
		return(new ArrayList<EnvoyGroup>());
	}


	/**
	 * Returns null when the cloud cannot be reached. Otherwise it returns the organizations found
	 * by the session request, an empty list when CloudAuthInfo has no user UUID and no request is
	 * sent.
	 */
	@Override
	public ArrayList<BDRCOrganization> fetchOrganizations() {
		organizationsList.clear();
		if (AuthML.canConnectToCloud()) {
			submitSessionRequestToBDRC();
		} else {
			if (!ApplicationInfo.getApplication().isHeadless())
				SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
			return(null);
		}
		return(organizationsList);
	}


	/**
	 * Only null and the "unset" sentinel count as having no token.
	 */
	public static boolean hasBDRCToken() {
		return(BDRCJWT != null && !"unset".equals(BDRCJWT));
	}


	/**
	 * Clears the token for all instances; the next GET adopts a JWT cached in CloudAuthInfo again
	 * if one exists.
	 */
	public static void unsetBDRCToken() {
		BDRCJWT = "unset";
	}


	@Override
	public EnvoyGroup updateGroup(String groupId) {
		// not implemented
		return(null);
	}


	/**
	 * Reloads one organization already known to FEBState: it clears its children, then fetches
	 * projects (whose workflows come in the same response), organization-level workflows and
	 * organization files, in that order because the file parser attaches each file to a workflow
	 * found by id, which must already be loaded. Returns null when offline or when FEBState does
	 * not know the id.
	 */
	@Override
	public BDRCOrganization updateOrganization(String orgId) {
		if (AuthML.canConnectToCloud()) {
			BDRCOrganization organization = FEBState.getInstance().findOrganization(orgId);
			if (organization == null) {
				return (null);
			}
			// The requests below send an Authorization header only when a token exists, so the
			// prompt comes first.
			if (!hasBDRCToken())
				openLoginDialogIfNeeded();
			organization.clearChildren();
			submitOrganizationsProjectsRequest(orgId);
			submitOrganizationsWorkflowsRequest(orgId);
			submitOrganizationFilesRequest(orgId);
			if (AuthML.outputObjectsMapToConsole)
				FEBState.getInstance().outputOrganization(organization);
			return (organization);
		} else {
			if (!ApplicationInfo.getApplication().isHeadless())
				SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
		}
		return (null);
	}


	/**
	 * Loads a project's files, folder tree and the files of each of its workflows. A BDRCProject
	 * is marked loaded before the requests run, so later calls without forceReload return it
	 * unchanged even if those requests failed; other project types are reloaded on every call.
	 */
	@Override
	public EnvoyProject updateProject(BDRCOrganization organization, String projectId, boolean forceReload) {
		EnvoyProject project = organization.findProjectWithId(projectId);
		if (project == null)
			return null;
		if (project instanceof BDRCProject) {
			BDRCProject bdrcProject = (BDRCProject) project;
			if (forceReload || !bdrcProject.isLoaded()){
				bdrcProject.setLoaded();
				bdrcProject.clearChildren();
			}
			else
				return project;  // already loaded
		}
		
		// Both requests start at page 1 and follow the server's pagination themselves.
		submitProjectFilesRequest(organization.getId(), project.getId(), 1);
		submitProjectFoldersRequest(organization.getId(), project.getId(), 1);
		// for each workflow submit a request for files
		for (EnvoyWorkflow workflow: project.getWorkflows())
			submitWorkflowFilesRequest(organization.getId(), workflow.getGroupId(), workflow.getId(), 1);
		return(project);
	}


	/**
	 * Same loaded-flag rule as updateProject: a BDRCWorkflow that is already loaded is returned
	 * untouched unless forceReload is set, and other workflow types are always reloaded.
	 */
	@Override
	public EnvoyWorkflow updateWorkflow(BDRCOrganization organization, String workflowId, boolean forceReload) {
		EnvoyWorkflow workflow = organization.findWorkflowWithId(workflowId);
		if (workflow == null)
			return (null);
		if (workflow instanceof BDRCWorkflow) {
			BDRCWorkflow bdrcWorkflow = (BDRCWorkflow) workflow;
			if (forceReload || !bdrcWorkflow.isLoaded()){
				bdrcWorkflow.setLoaded();
				bdrcWorkflow.clearChildren();
			}
			else
				return workflow;  // already loaded
		}
		submitWorkflowFilesRequest(organization.getId(), workflow.getGroupId(), workflowId, 1);
		return(workflow);
	}


	@Override
	/**
	 * obtain a *.acs or *.zip file from BDRC
	 */
	public File downloadZipFile(EnvoyFile file, String pathToZipFile) {
		File zipFile = null;
		if (AuthML.canConnectToCloud()) {
			openLoginDialogIfNeeded();   // i.e. if not already logged in
			// submitDownloadRequestToEnvoy sends its first GET without setting requestType, so
			// this value must already be in place for sendHttpsGET to read the presigned URL from
			// that response.
			requestType = RequestTypes.getPresignedDownloadURL;
			// Becomes the download destination that doDownload resolves.
			zipFileName = pathToZipFile;
			String groupId = file.getGroupId();
			String orgId   = file.getTaskspaceId();
			String downloadingFileName = file.getName();
			String[] files = { file.getId() };
			String parentId = file.getParentId();
			this.downloadingFileName = downloadingFileName;
			String fileType = "zip";
			// The choice rests on the file's string form: an ending of ".acs" makes the download
			// open as a workspace once saved, and anything else is only saved.
			if (file.toString().endsWith(".acs")) {fileType = "acs";}
			
			zipFile = submitDownloadRequestToEnvoy(groupId, orgId, downloadingFileName, files, parentId, fileType);
			if (zipFile == null)
				return null;
			else
				return(zipFile);
		} else {
			if (!ApplicationInfo.getApplication().isHeadless())
				SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
		}
		return(null);
	}


	@Override
	public String downloadFCSFileInfo(EnvoyFile file) {
		// not implemented - use downloadZipFile
		return "Not implemented";
	}


	/**
	 * Wraps the eight-argument upload without fetching or caching the uploaded object and turns a
	 * failed response into an EnvoyException carrying the server message, so it never returns
	 * false.
	 */
	public boolean uploadFile(File upFile, String targetPath, String overwriteParameter, String groupId, String orgId, String parentId, String sharingAttribute)
            throws EnvoyException {
		BDRCResponseFileUpload response = uploadFile(upFile, targetPath, overwriteParameter,groupId, orgId, parentId, false, false);
		boolean b = response.success;
		if (!b)
			throw new EnvoyException(response.responseMsg);
		else
			return(b);
	}

	
	/**
	 *  Uploads a file 
	 * 
	 * @param upFile - a file to be uploaded
	 * @param targetPath - path of the file at the destination, ending with its name
	 * @param overwriteParameter
	 * @param groupId
	 * @param taskspaceId aka organization id
	 * @param parentId id of the project or workflow that will hold this file
	 */
	public BDRCResponseFileUpload uploadFile(File upFile, String targetPath, String overwriteParameter, String groupId, String taskspaceId, String parentId, boolean fetchFileObjectFromEnvoy, boolean cacheUploadedFile) {
		// the uploaded file object is needed when it's requested and also when it's to be cached
		boolean findUploaded = fetchFileObjectFromEnvoy || cacheUploadedFile;
		if (!AuthML.canConnectToCloud()) {
			if (!ApplicationInfo.getApplication().isHeadless())
				SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
			return(new BDRCResponseFileUpload(BDRCResponse.CANNOT_CONNECT_TO_CLOUD, AuthML.CANNOT_CONNECT_TO_CLOUD));
		}

		requestType = RequestTypes.upload;
		String baseUrl = "";
		String groupsEndPoint = "/groups";
		String workflowsEndPoint = "/workflows";
		String projectsEndPoint = "/projects";

		EnvoyWorkflow workflow = null;
		// parentId is tried as a project first and only then as a workflow; an unknown
		// organization leaves both null and the upload is refused below.
		BDRCOrganization organization = FEBState.getInstance().findOrganization(taskspaceId);
		EnvoyProject project = organization == null ? null : organization.findProjectWithId(parentId);
		if (project == null && organization != null)
			workflow = organization.findWorkflowWithId(parentId);

		boolean isProjectUpload = false;

		if (workflow != null) {
			// Workflow uploads go to .../workflows/{id}/uploads and project uploads to
			// .../projects/{id}/upload; for example group 7 and project 42 give the base URL
			// followed by "/groups/7/projects/42/upload".
			baseUrl = EnvoyUtil.getBDRCBaseURL()+groupsEndPoint+"/"+groupId+workflowsEndPoint+"/"+workflow.getId()+"/uploads";

		} else if (project != null) {
			baseUrl = EnvoyUtil.getBDRCBaseURL()+groupsEndPoint+"/"+groupId+projectsEndPoint+"/"+project.getId()+"/upload";
			isProjectUpload = true;
		}
		String msg = "";

		if (baseUrl.isEmpty()) {
			msg = "No project or workflow destination for upload operation";
			return(new BDRCResponseFileUpload(BDRCResponse.NO_PARENT_PROJECT_OR_WORKFLOW, msg)); 			
		}

        // A null overwrite parameter defaults to "overwrite".
        if (overwriteParameter == null)
            overwriteParameter = "overwrite";

		// The chunked uploader receives the token held at this moment and the retry limit from
		// BDRCPrefs, and its response alone decides success.
		EnvoyChunkedUploader cuploader = new EnvoyChunkedUploader(upFile, targetPath, baseUrl
				, overwriteParameter, BDRCPrefs.getInstance().getMaxNumRetries(), taskspaceId, parentId, isProjectUpload, BDRCJWT);
		BDRCResponseFileUpload returnResp = new BDRCResponseFileUpload(cuploader.doUpload());

		if (returnResp.success) {
			// Built with a null id; findUploadedFile reads only its name and parent id.
			SimpleEnvoyFile simpleFile = new SimpleEnvoyFile(null, upFile.getName(), groupId, taskspaceId, parentId);

			// parentPath is the folder path inside the project or workflow: targetPath
			// "runs/day1/a.fcs" for file a.fcs gives "runs/day1", targetPath "a.fcs" gives "", and
			// any other targetPath is kept whole.
			String parentPath = targetPath.equals(upFile.getName()) ? "" : targetPath;
			if (targetPath.endsWith("/" + upFile.getName()))
				parentPath = targetPath.substring(0, targetPath.length() - ("/" + upFile.getName()).length());

			// The lookup reloads the parent from the server and takes the newest file with this
			// name, which is the upload just made unless a newer same-named file appeared
			// meanwhile; it may be null.
			if (findUploaded)
				returnResp.uploadedFile = findUploadedFile(simpleFile, organization, workflow, project, parentPath);

			if (cacheUploadedFile)
				cacheFile(upFile, returnResp.uploadedFile);

		}

		return returnResp;
	}


	/**
	 * Copies the local file to the path BDRCUriManager.getLocalUnpackingFile gives for the
	 * uploaded object, creating parent directories and replacing any existing copy; a copy failure
	 * is only printed.
	 */
	public static void cacheFile(File upFile, AbstractEnvoyObject uploadedFile) {

		String pathname = BDRCUriManager.getLocalUnpackingFile(uploadedFile);
		File cache = new File(pathname);

		cache.getParentFile().mkdirs();

		try {
			Files.copy(upFile.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the newest file with the uploaded name in the folder at parentPath beneath the
	 * project or workflow, or null when there is no destination or the folder path is not found.
	 * The reloads run on fresh EnvoyAPI instances, so this instance's requestType and responseJSON
	 * are left as they were.
	 */
	private AbstractEnvoyObject findUploadedFile(AbstractEnvoyObject uploadedFile, BDRCOrganization organization, EnvoyWorkflow workflow, EnvoyProject project, String parentPath) {
		EnvoyFile dest = null;
		if (project == null && workflow == null) {
			return(null);
		}
		if (workflow != null) {
			// forceReload discards the cached children so that the new file appears in the tree.
			new EnvoyAPI().updateWorkflow(organization, uploadedFile.getParentId(), true);
			AbstractEnvoyObject folder = organization.findFileHolderAlongPath(organization.findWorkflowWithId(uploadedFile.getParentId()), parentPath);
			if (folder == null) {
				return(null);
			}
			dest = new EnvoyAPI().findNewestFileWithName(folder, uploadedFile.getName());

		} else if (project != null) {
			new EnvoyAPI().updateProject(organization, uploadedFile.getParentId(), true);
			AbstractEnvoyObject folder = organization.findFileHolderAlongPath(organization.findProjectWithId(uploadedFile.getParentId()), parentPath);
			if (folder == null)
				return null;
			dest = new EnvoyAPI().findNewestFileWithName(folder, uploadedFile.getName());
		}
		return(dest);
	}


	@Override
	public boolean createWorkflow (int workflowTemplateid, String workflowName, String workflowNotes
			, String organizationId, String groupId, String startAt, String finishAt
			, String attributesJson) {
		// tbd not yet implemented
	return(false);
	}


	/**
	 * Returns whether a token is available. With no token and no JWT cached in CloudAuthInfo it
	 * shows the login dialog and judges success by an empty cloud error code afterwards; on
	 * failure it calls itself, showing the dialog again until login succeeds or the user cancels.
	 * With a cached JWT it exchanges that JWT through submitLoginRequestToCloud instead.
	 */
	public boolean openLoginDialogIfNeeded() {
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();
		boolean hasBearerToken = hasBDRCToken();
		if (!hasBearerToken) {
			if (authInfo.getJWT() == null || authInfo.getJWT().isEmpty()) {
				loginDialog = new EnvoyLoginDialog();
				// Cleared before the dialog so that messages from an earlier attempt are not shown
				// again.
				authInfo.resetUserMessage();
				loginDialog.setVisible(true);
				hasBearerToken = ((authInfo.getCloudErrorCode() == null) || authInfo.getCloudErrorCode().isEmpty());
				boolean canceled = loginDialog.getCanceled();
				if (!hasBearerToken && !canceled) {
					hasBearerToken = openLoginDialogIfNeeded();
				}
			} else {
				hasBearerToken = submitLoginRequestToCloud();
			}
		}
		return(hasBearerToken);
	}


	/**
	 * Stores the given credentials in CloudAuthInfo and logs in with them; loginWithCredentials
	 * stays true on this instance, so its later logins also send e-mail and password rather than a
	 * cached JWT.
	 */
	@Override
	public boolean testLoginToEnvoy(String theUsername, String thePassword) {
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();
		authInfo.setUsername(theUsername);
		authInfo.setPassword(thePassword);
		loginWithCredentials = true;
		return(submitLoginRequestToCloud());
	}


	/**
	 * Appends one BDRCOrganization for each "organizations" record in the included array and skips
	 * other record types; a missing key stops the loop there with the stack trace printed, keeping
	 * the organizations already added.
	 */
	private void parseSessionResponseJSON() {
		if (responseJSON == null)
			return;
		try {
			JSONArray includedArray = responseJSON.getJSONArray("included");
			for (int i = 0; i < includedArray.length(); i++) {
				JSONObject obj = includedArray.getJSONObject(i);
				if (obj.getString("type").equals("organizations")) {
					String orgName = obj.getJSONObject("attributes").getString("name");
					String orgId = obj.getString("id");
					BDRCOrganization orgObj = new BDRCOrganization(orgId, orgName);
					organizationsList.add(orgObj);
					if (AuthML.outputObjectsMapToConsole)
						System.out.println("EnvoyAPI.parseSessionResponseJSON new BDRCOrganization name="+orgName+" id="+orgId);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * optString yields "" for a missing key, so a profile without a last name gives the first name
	 * followed by a single space as the display name.
	 */
	private void parseProfileResponseJSON() {
		if (responseJSON == null)
			return;
		try {
			JSONObject dataObj = responseJSON.getJSONObject("data");
			String userUUID = dataObj.getString("id");
			JSONObject attr = dataObj.getJSONObject("attributes");
			String profileImageURL = attr.optString("profile_image_url");
			String userUrl = responseJSON.getJSONObject("links").getString("self");
			String firstName = attr.optString("first_name");
			String lastName = attr.optString("last_name");
			String displayName = firstName+" "+lastName;
			FEBState.getInstance().setUserProfileState(userUUID, profileImageURL, userUrl, displayName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sends GET /files/{id} and reports a lock only when lock_by names someone other than the
	 * current FEBState user. A JSON null in lock_by stringifies to "null" and counts as unlocked,
	 * and a failed request or parse error also returns false.
	 */
	public boolean isFileLocked(String fileId){
		String url = EnvoyUtil.getBDRCBaseURL()+"/files/"+fileId;
		requestType = RequestTypes.GET_FILE;
		boolean b = sendHttpsGET(url);
		if (b) {
			try {
				JSONObject attr = responseJSON.getJSONObject("data").getJSONObject("attributes");
				String lock_by = attr.get("lock_by") != null ? attr.get("lock_by").toString() : null;
				if (lock_by == null || "null".equals(lock_by) || FEBState.getInstance().getUserId().equals(lock_by)) {
					return false;
				}
				else
					return true;
			} catch (JSONException e) {e.printStackTrace();}
		}
		return false;
	}


	@Override
	public EnvoyFile findFile(String orgId, String fileId) {
		BDRCOrganization org = FEBState.getInstance().findOrganization(orgId);
		return org.findFileWithId(fileId);
	}

	/**
	 * Returns the first file found at the target location after searching in project, then workflow (if not found in project)
	 * */
	@Override
	public EnvoyFile findFile(String orgId, String targetFileName, String parentId){
		BDRCOrganization org = FEBState.getInstance().findOrganization(orgId);
		if (org == null)
			return null;
		EnvoyProject project = org.findProjectWithId(parentId);
		if (project == null){
			EnvoyWorkflow workflow = org.findWorkflowWithId(parentId);
			if (workflow == null)
				return null;
			List<AbstractEnvoyObject> files = workflow.getAllFilesAndFolders();
			for (AbstractEnvoyObject abstractObj : files){
				if ("file".equals(abstractObj.getType())){
					if (abstractObj.getName().equals(targetFileName)){
						return (EnvoyFile) abstractObj;
					}
				}
			}
		}
		else{
			List<AbstractEnvoyObject> files = project.getAllFilesAndFolders();
			for (AbstractEnvoyObject abstractObj : files){
				if ("file".equals(abstractObj.getType())){
					if (abstractObj.getName().equals(targetFileName)){
						return (EnvoyFile) abstractObj;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds an SSLContext with null key and trust managers, which makes the JSSE provider use the
	 * platform defaults, and sets its factory as the default for HttpsURLConnection instances
	 * created afterwards in this process. sendHttpsPOST calls it after a handshake failure on
	 * login, before its single retry.
	 */
	private void installSSLTrustManager() {
		System.err.println("WARNING: It looks like the SSL certificates may have been tampered\u00a0with; the connection will be retried with the platform's default certificate validation. Note that someone may be swapping SSL certificates on your network or computer; this is not unusual in some corporate settings.");
		try {
			// Activate the platform's default trust managers
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (GeneralSecurityException e) {
			System.err.println(e.getMessage());
		} 
	}


	/**
	 * Posts either the JWT cached in CloudAuthInfo, under portal_jwt, or the e-mail and password
	 * to /login; sendHttpsPOST stores the returned token in BDRCJWT. On success the username is
	 * saved and the authenticated state and user UUID go to the action log.
	 */
	public boolean submitLoginRequestToCloud() {
		requestType = RequestTypes.login;
		boolean b = false;
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();
		String url = EnvoyUtil.getBDRCBaseURL()+"/login";
		String username;
		String password;
		JSONObject datObj = new JSONObject();
		try {
			// use the cached JWT if there is one (unless testLoginToEnvoy gave credentials), otherwise the e-mail/password
			if (!loginWithCredentials && authInfo.getJWT() != null && !authInfo.getJWT().isEmpty()) {
				datObj.put("portal_jwt", authInfo.getJWT());
			}
			else {
				username = authInfo.getUsername();
				password = authInfo.getPassword();
				datObj.put(USERNAME_KEY, username);
				datObj.put(PASSWORD_KEY, password);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String content = datObj.toString();

		if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
			System.out.println("\n>>>>> EnvoyAPI.submitLoginRequestToCloud() is sending this request  to "+url+"\n");
		if (AuthML.DEBUG_HEARTBEAT_LIGHT)
			System.out.println("\n##### requesting jwt from BDRC");
		b = sendHttpsPOST(url,content);
		if (b) {
			authInfo = CloudAuthInfo.getInstance();
			authInfo.saveUsername();
			ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("envoyAuth", "true",""));
			ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("envoyUUID", authInfo.getUserUUID(),""));
		}
		return(b);
	}

	/**
	 * Sends a GET whose response handling is chosen by requestType. The result is the response
	 * handler's verdict, or true as soon as a download connection is made; if an I/O error strikes
	 * after that point, for example while writing a download, the result stays true, which is why
	 * the download path checks downloadedZipFile instead.
	 */
	private boolean sendHttpsGET(String sUrl) {
		try {
			// If encoding throws, the URL is used as given.
			sUrl = UriUtil.checkEncodeUrl(sUrl);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		boolean b = false;
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();

		// A JWT cached in CloudAuthInfo is adopted when no token is held yet, so GETs can
		// authenticate without an explicit login call.
		if (BDRCJWT.equals("unset") && authInfo.getJWT() != null && !authInfo.getJWT().isEmpty()) {
			BDRCJWT = authInfo.getJWT();
		}

		responseJSON = null;	// a failed request leaves no earlier response behind
		try {
			long timeStart = System.currentTimeMillis();
			URL url = new URL(sUrl);
			HttpsURLConnection conn = (HttpsURLConnection) UriUtil.getConnection(url);
			// The download GET goes to the presigned URL and is sent without the bearer token.
			if (requestType != RequestTypes.download && hasBDRCToken()) {
				conn.setRequestProperty("Authorization", "Bearer " + BDRCJWT);
			}
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(BDRCPrefs.getInstance().getConnectionTimeout());
			conn.setUseCaches(false);
			conn.connect();
			CloudResponseHandler respHandlr = new EnvoyResponseHandler(authInfo);
			// Download responses bypass the response handler and count as success once connected.
			if (requestType != RequestTypes.download)
				b = respHandlr.handleNetworkResponse(conn);
			else
				b = true;
			if (b) {
				switch (requestType) {
					case ORG_FILES:
					case PROJECT_FILES:
					case PROJECT_FOLDERS:
					case WORKFLOW_FILES:
					case ORG_GROUPS:
					case SESSION:
					case USER_PROFILE:
					case ORG_PROJECTS:
					case ORG_WORKFLOWS:
					case GET_FILE:
					case upload:
						responseJSON = getJSONReponse(conn, timeStart);
						break;
					case download:
						doDownload(conn);
						break;
					case getPresignedDownloadURL:
						// The whole body is read first; a parse error keeps the previous
						// presignedDownloadURL.
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String strJSON = brAsStr(br);
						br.close();
						JSONObject obj;
						try {
							obj = new JSONObject(strJSON);
							this.presignedDownloadURL = obj.getJSONObject("data").getJSONObject("attributes").getString("presignedUrl");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}

		} catch (SSLHandshakeException he) {
			authInfo.appendToUserMessage("The FensaZa Portal server is not responding properly to HTTPS requests.");
			he.printStackTrace();
		} catch (UnknownHostException uhe) {
			authInfo.appendToUserMessage("The URL for the FensaZa Portal server is no longer valid (Unknown Host).");
		}
		catch (IOException ioe) {
			System.out.println("IOException caught in EnvoyAPI.sendHttpsGET(): ");
			ioe.printStackTrace();
		}
		return b;
	}

	/**
	 * Reads the body as UTF-8 and parses it, then optionally writes it to the capture folder, the
	 * console and the request cache along with the time elapsed since timeStart. Returns null on a
	 * read, capture or parse failure, so the caller's responseJSON ends up null.
	 */
	private JSONObject getJSONReponse(HttpsURLConnection conn, long timeStart) {
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
			String strJSON = brAsStr(br);
			br.close();
			JSONObject responseObj = new JSONObject(strJSON);
			captureResponsesToFile(requestType.toString(), strJSON);
			if (AuthML.outputResponsesToConsole)
				System.out.println("EnvoyAPI "+requestType.toString()+" responseObj: \n"+conn.getURL()+"\n"+responseObj);
			if (AuthML.DEBUG_ENVOY_REQUEST_CACHE){
				JSONObject request = null;
				try {
					request = new JSONObject();
					request.put("type", requestType.toString());
					request.put("url", conn.getURL());
					String prettyResponse = prettyprintJson(responseObj);
					prettyResponse = prettyResponse.replaceAll("\t", " ");
					CloudAuthInfo.getInstance().writeToRequestCache(request, prettyResponse, System.currentTimeMillis() - timeStart);
				}
				catch (JSONException e){

				}
			}
			return responseObj;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts the content to sUrl; returns true if the response handler accepted the response
	 */
	private boolean sendHttpsPOST(String sUrl, String content) {
		boolean b = false;
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();
		try {
			long timeStart = System.currentTimeMillis();
			HttpsURLConnection conn = (HttpsURLConnection) UriUtil.getConnection(new URL(sUrl));
			if (hasBDRCToken()) {
				conn.setRequestProperty("Authorization", "Bearer " + BDRCJWT);
			}
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(BDRCPrefs.getInstance().getConnectionTimeout());

			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(content);
			wr.flush();
			wr.close();
			CloudResponseHandler respHandlr = new EnvoyResponseHandler(authInfo);
			// Login responses go through the login-specific check of EnvoyResponseHandler; other
			// POSTs use the general one.
			if (requestType == RequestTypes.login)
				b = ((EnvoyResponseHandler) respHandlr).handleLoginNetworkResponse(conn);
			else
				b = respHandlr.handleNetworkResponse(conn);
			if (b) {
				// handle response
				JSONObject responseObj = new JSONObject();
				switch (requestType) {
					case download:
						doDownload(conn);
						break;
					case login:
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String strJSON = brAsStr(br);
						br.close();
						captureResponsesToFile("login", strJSON);
						try {
							responseObj = new JSONObject(strJSON);
							JSONObject resultObj = responseObj.getJSONObject("data");
							JSONObject attr = resultObj.getJSONObject("attributes");
							// The token becomes the static BDRCJWT used by every instance; a body
							// without data.attributes.token keeps the old token while the method
							// still returns true.
							BDRCJWT = attr.getString("token");
							attr.remove("token");	// keep the token out of the console and request cache output
							if (AuthML.outputResponsesToConsole)
								System.out.println("EnvoyAPI login responseObj: \n"+sUrl+"\n"+responseObj);
							if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
								System.out.println("***** Cloud has responded to a login request with this resultObject:\n\t"+resultObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case upload:
					default:
						break;
				}

				if (AuthML.DEBUG_ENVOY_REQUEST_CACHE){
					JSONObject jObj;
					try {
						// The cache logs a copy of the posted body with type and url added, and
						// for login the password and portal_jwt are removed from that copy.
						jObj = new JSONObject(content);
						jObj.put("type", requestType.toString());
						jObj.put("url", sUrl);
						if (requestType == RequestTypes.login) {
							jObj.remove(PASSWORD_KEY);
							jObj.remove("portal_jwt");
						}
						String prettyResponse = prettyprintJson(responseObj);
						prettyResponse = prettyResponse.replaceAll("\t", " ");
						CloudAuthInfo.getInstance().writeToRequestCache(jObj, prettyResponse, System.currentTimeMillis() - timeStart);
					}
					catch (JSONException e){
						e.printStackTrace();
					}

				}
			}
			// Reached only when no exception was thrown.
			conn.disconnect();
		} catch (SSLHandshakeException ex) {

			// At most one retry per instance: firstTry is cleared before retrying, so a second
			// handshake failure, or any later one on this instance, is reported to the user
			// instead.
			if (requestType == RequestTypes.login && firstTry) {
				firstTry = false;
				installSSLTrustManager();
				b = sendHttpsPOST(sUrl, content);
			}
			else {
				authInfo.appendToUserMessage("The FensaZa Portal server is not responding properly to HTTPS requests.");
				ex.printStackTrace();
			}
		} catch (UnknownHostException uhe) {
			authInfo.appendToUserMessage("The URL for the FensaZa Portal server is no longer valid (Unknown Host).");
		} catch (IOException e) {
			System.out.println("IOException caught in EnvoyAPI.sendHttpsPOST(): ");
			e.printStackTrace();
		}
		return b;
	}


	public boolean testSync() {
		return(submitSessionRequestToBDRC());
	}


	/**
	 * Returns false without sending anything when CloudAuthInfo has no user UUID. Otherwise it
	 * prompts for login if needed, sends GET /session and appends the organizations found to
	 * organizationsList; the parse also runs after a failed request, where responseJSON is null
	 * and nothing is added.
	 */
	private boolean submitSessionRequestToBDRC() {
		boolean b = true;
		if (CloudAuthInfo.getInstance().getUserUUID() == null) {
			b = false;
		}
		else {
			if (!hasBDRCToken())
				openLoginDialogIfNeeded();
			requestType = RequestTypes.SESSION;
			String url = EnvoyUtil.getBDRCBaseURL() + "/session";
			if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
				System.out.println("\n>>>>> EnvoyAPI.submitSessionRequestToBDRC() is sending a sync request request  to " + url);
			if (AuthML.DEBUG_HEARTBEAT_LIGHT)
				System.out.println("\n##### requesting user sync from cloud");
			b = sendHttpsGET(url);   // sendHttpsGET will handle the BDRCJWT and return true if successful
			if (AuthML.DEBUG_SYNC_REQUEST) {
				System.out.println("Sync request to BDRC has returned this JSON:\n"+prettyprintJson(responseJSON));
			}

			parseSessionResponseJSON();
		}
		return(b);
	}

    /**
     * Reloads the organization's projects and returns whether that GET succeeded.
     */
    public boolean testChangesNeeded(String orgId) {
		return(submitOrganizationsProjectsRequest(orgId));
    }

    /** Fetches the user's profile and stores it in FEBState
     */
	public boolean submitProfileRequest() {
		// The parse runs even when the GET failed; responseJSON is then null and FEBState is left
		// unchanged.
		String url = EnvoyUtil.getBDRCBaseURL()+"/profile";
		requestType = RequestTypes.USER_PROFILE;
		boolean b = sendHttpsGET(url);

		if (AuthML.DEBUG_CHANGESNEEDED_REQUEST) {
			System.out.println("***** USER_PROFILE request to BDRC has returned this JSON:\n"+prettyprintJson(responseJSON));
		}
		parseProfileResponseJSON();
		return(b);
	}

	/**
	 * Handle this API mapping:
	 *  /organizations/{organizationId}/projects  -  GET  - Get calling user's projects for a given organization
	 *
	 */
	private boolean submitOrganizationsProjectsRequest(String orgId) {
		boolean b = false;
		currentOrganizationId = orgId;
		// detail=true returns the project workflows in the included array, which
		// parseOrgProjectsResponseJSON attaches.
		String url = EnvoyUtil.getBDRCBaseURL()+"/organizations/"+orgId+"/projects?detail=true";
		requestType = RequestTypes.ORG_PROJECTS;
		b = sendHttpsGET(url);

		if (AuthML.DEBUG_CHANGESNEEDED_REQUEST) {
			System.out.println("***** ORG_PROJECTS request to BDRC has returned this JSON:\n"+prettyprintJson(responseJSON));
		}
		parseOrgProjectsResponseJSON();
		return(b);
	}

	/**
	 * Handle this API mapping:
	 *  /organizations/{organizationId}/groups  -  GET  - Get calling user's groups for a given organization
	 *
	 */
	@SuppressWarnings("unused")
	private boolean submitOrganizationsGroupsRequest(String orgId) {
		boolean b = false;
		currentOrganizationId = orgId;
		String url = EnvoyUtil.getBDRCBaseURL()+"/organizations/"+orgId+"/groups";
		requestType = RequestTypes.ORG_GROUPS;
		b = sendHttpsGET(url);

		if (AuthML.DEBUG_CHANGESNEEDED_REQUEST) {
			System.out.println("***** ORG_GROUPS request to BDRC has returned this JSON:\n"+prettyprintJson(responseJSON));
		}
		parseOrgGroupsResponseJSON();
		return(b);
	}

	/**
	 * Handle this API mapping:
	 *  /organizations/{organizationId}/workflows  -  GET
	 *
	 */
	private boolean submitOrganizationsWorkflowsRequest(String orgId) {
		boolean b = false;
		currentOrganizationId = orgId;
		String url = EnvoyUtil.getBDRCBaseURL()+"/organizations/"+orgId+"/workflows";
		requestType = RequestTypes.ORG_WORKFLOWS;
		b = sendHttpsGET(url);
		if (AuthML.DEBUG_CHANGESNEEDED_REQUEST) {
			System.out.println("***** ORG_WORKFLOWS request to BDRC has returned this JSON:\n"+prettyprintJson(responseJSON));
		}
		parseOrgWorkflowsResponseJSON();
		return(b);
	}

	/**
	 * Handle this API mapping:
	 *  /organizations/{organizationId}/projects/{projectId}/uploads
	 * The "page" query param starts at 1; following pages are requested recursively
	 */
	private boolean submitProjectFilesRequest(String orgId, String projectId, int page) {
		boolean b = false;
		currentOrganizationId = orgId;

		String url = EnvoyUtil.getBDRCBaseURL()+"/organizations/"+orgId+"/projects/"+projectId+"/uploads?page="+page;

		requestType = RequestTypes.PROJECT_FILES;
		b = sendHttpsGET(url);
		// Parsed before the null check below; the parser returns on null itself.
		parseOrgFilesResponseJSON(responseJSON, projectId);

		//pagination...
		if (responseJSON == null){
			return b;
		}
		// Example: page 1 of pageCount 3 requests page 2, which requests page 3 and stops. A
		// response without meta.pagination, or with missing fields that optInt reads as 0, ends
		// the chain, and the returned value reflects only this page's request.
		JSONObject meta = responseJSON.optJSONObject("meta");
		JSONObject pagination = meta == null ? null : meta.optJSONObject("pagination");
		if (pagination != null){
			int pageCount = pagination.optInt("pageCount");
			int currentPage = pagination.optInt("page");
			if (currentPage < pageCount){
				submitProjectFilesRequest(orgId, projectId, currentPage+1);
			}
		}
		return(b);
	}

	/**
	 * Handle this API mapping:
	 *  /organizations/{organizationId}/projects/{projectId}/uploads?folders=true
	 * The "page" query param starts at 1; following pages are requested recursively
	 */
	private boolean submitProjectFoldersRequest(String orgId, String projectId, int page) {
		boolean b = false;
		currentOrganizationId = orgId;

		String url = EnvoyUtil.getBDRCBaseURL()+"/organizations/"+orgId+"/projects/"+projectId+"/uploads?folders=true&page="+page;
		requestType = RequestTypes.PROJECT_FOLDERS;
		b = sendHttpsGET(url);

		if (responseJSON == null){
			return b;
		}
		// Kept in a local because buildFoldersAndFiles sends its own GETs, which replace
		// responseJSON before the pagination block reads it.
		JSONObject pageJSON = responseJSON;
		parseOrgFoldersResponseJSON(pageJSON, projectId);
		JSONObject meta = pageJSON.optJSONObject("meta");
		JSONObject pagination = meta == null ? null : meta.optJSONObject("pagination");
		if (pagination != null){
			int pageCount = pagination.optInt("pageCount");
			int currentPage = pagination.optInt("page");
			if (currentPage < pageCount){
				submitProjectFoldersRequest(orgId, projectId, currentPage+1);
			}
		}
		return(b);
	}

	/**
	 * Handle this API mapping: GET /organizations/:id/files
	 */
	private boolean submitOrganizationFilesRequest(String orgId) {
		boolean b = false;
		currentOrganizationId = orgId;
		// The empty projectId means these files attach only to the workflow named in their own
		// workflow_id.
		String url = EnvoyUtil.getBDRCBaseURL()+"/organizations/"+orgId+"/files?explorer=false";
		requestType = RequestTypes.ORG_FILES;
		b = sendHttpsGET(url);
		parseOrgFilesResponseJSON(responseJSON, "");
		return(b);
	}


	/**
	 * Handle this API mapping: GET /groups/{groupId}/workflows/{workflowId}/files
	 * following pages are requested recursively
	 */
	private boolean submitWorkflowFilesRequest(String orgId, String groupId, String workflowId, int pageNumber) {
		boolean b = false;
		currentOrganizationId = orgId;
		String url = EnvoyUtil.getBDRCBaseURL()+"/groups/"+groupId+"/workflows/"+workflowId+"/files?page="+pageNumber;
		requestType = RequestTypes.WORKFLOW_FILES;
		b = sendHttpsGET(url);
		// Same as the organization files: parents come from each record's workflow_id.
		parseOrgFilesResponseJSON(responseJSON, "");

		//pagination...
		if (responseJSON == null){
			return b;
		}
		JSONObject meta = responseJSON.optJSONObject("meta");
		JSONObject pagination = meta == null ? null : meta.optJSONObject("pagination");
		if (pagination != null){
			int pageCount = pagination.optInt("pageCount");
			int currentPage = pagination.optInt("page");
			if (currentPage < pageCount){
				submitWorkflowFilesRequest(orgId, groupId, workflowId, currentPage+1);
			}
		}

		return(b);
	}


	/**
	 * Asks BDRC for a presigned URL for the first file id, then downloads the file from that URL.
	 * An .acs download is opened as a workspace.
	 */
	private File submitDownloadRequestToEnvoy(String gid, String orgId, String filename, String[] files, String parentId, String filetype){
		// Only the first id in files is requested.
		String url = EnvoyUtil.getBDRCBaseURL()+"/files/"+files[0]+"/download";
		// Runs with the getPresignedDownloadURL request type set by downloadZipFile, so success
		// also stores presignedDownloadURL.
		boolean isSuccessful = sendHttpsGET(url);
		if (isSuccessful){
			requestType = RequestTypes.download;
			downloadedZipFile = null;	// set again only by a download that completes
			// The result of this GET is not used; completion is judged by downloadedZipFile below.
			sendHttpsGET(this.presignedDownloadURL);
		}
		if (!isSuccessful || downloadedZipFile == null){
			return null;
		}

		if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
			System.out.println("\n>>>>> EnvoyAPI.submitDownloadRequestToEnvoy() is sending this request  to "+url+"\n\t");
		if (AuthML.DEBUG_HEARTBEAT_LIGHT)
			System.out.println("\n##### requesting download from cloud");
		// The workspace opens only after the file is fully saved.
		if (filetype.equals("acs")){
			dealwithACSImport(filename);
		}

		return downloadedZipFile;
	}


	/**
	 * Builds an EnvoyFile for each record in data that offers a "download" action and attaches it
	 * to the workflow named by its workflow_id and to the project given by projectId, whichever
	 * exist; with both, the later setParent leaves the project as parent. Records without a
	 * download URL are skipped, and a missing key aborts the remaining records.
	 */
	private void parseOrgFilesResponseJSON(JSONObject responseJSON, String projectId) {
		try {
			BDRCOrganization organization  = FEBState.getInstance().findOrganization(currentOrganizationId);
			if (organization == null)
				return;

			if (responseJSON == null)
				return;
			JSONArray dataArray = responseJSON.getJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject obj = dataArray.getJSONObject(i);
				String fileDownloadURL = "";
				JSONObject fileMetaObj = obj.getJSONObject("meta");
				JSONArray actionsArray = fileMetaObj.getJSONArray("actions");
				for (int j = 0; j < actionsArray.length(); j++) {
					JSONObject actionObj = actionsArray.getJSONObject(j);
					String name = actionObj.getString("name");
					if (name.equals("download")) {
						fileDownloadURL = actionObj.getString("url");
					}
				}
				JSONObject attrObj = obj.getJSONObject("attributes");


				// Files here might belong to a Project or Workflow, so let's figure that out
				if (!fileDownloadURL.isEmpty()) {
					Object groupIdObj = attrObj.get("group_id");
					String groupId = (groupIdObj instanceof Integer) ? Integer.toString(attrObj.getInt("group_id")) : "";
                    String workflowId = attrObj.isNull("workflow_id") ? "" : Integer.toString(attrObj.getInt("workflow_id"));
					EnvoyProject project = organization.findProjectWithId(projectId);
					EnvoyWorkflow workflow = organization.findWorkflowWithId(workflowId);
					// createFile returns null for an id the organization already holds, so a file
					// met again on another page or request is not added twice.
					EnvoyFile targetFile = createFile(obj, organization, projectId);
					if (targetFile != null) {
						targetFile.setDisplayCreationDate(AuthML.displayFileCreationDate);

						if (workflow != null) {
							workflow.addFile(targetFile, AuthML.displayDuplicateFiles);
							targetFile.setParent(workflow);
						}
						if (project != null) {
							project.addFile(targetFile, AuthML.displayDuplicateFiles);
							targetFile.setParent(project);
						}

					}
				}
				else {
					if (AuthML.outputObjectsMapToConsole)
						System.out.println("EnvoyAPI.parseOrgFilesResponseJSON no downloadUrl for "+attrObj.getString("name"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Converts a server file record into the JSON the EnvoyFile constructor reads: completed_at
	 * fills both createdAt and lastModified, the uuid attribute fills the sha512 key, total_size
	 * is parsed as a long and version is fixed at 1. parentId is the workflow id when the record
	 * has one, else projectId, and is omitted when both are empty. Returns null for an id already
	 * present in the organization or on a missing key.
	 */
	private EnvoyFile createFile(JSONObject obj, BDRCOrganization taskspace, String projectId) {
		EnvoyFile newFile = null;
		try {
			JSONObject attrObj = obj.getJSONObject("attributes");
			JSONObject ownerObj = obj.getJSONObject("relationships").getJSONObject("owner").getJSONObject("data");
			String owner = ownerObj.getString("id");
			String filename = attrObj.getString("filename");
			String id = obj.getString("id");
			EnvoyFile preexistingObj = taskspace.findFileWithId(id);
			if (preexistingObj != null) {
				return(null);     // it's already there
			}
			Object groupIdObj = attrObj.get("group_id");
			String groupId = (groupIdObj instanceof Integer) ? Integer.toString(attrObj.getInt("group_id")) : "";
			String workflowId = attrObj.isNull("workflow_id") ? "" : Integer.toString(attrObj.getInt("workflow_id"));
			JSONObject targetFileObj = new JSONObject();
			targetFileObj.put("createdAt", attrObj.getString("completed_at"));
			targetFileObj.put("sha512", attrObj.getString("uuid"));
			targetFileObj.put("createdBy", owner);
			targetFileObj.put("mimeType", "application/binary");
			targetFileObj.put("name", filename);
			targetFileObj.put("size", Long.parseLong(attrObj.getString("total_size")));
			targetFileObj.put("lastModified", attrObj.getString("completed_at"));
			targetFileObj.put("id", id);
			targetFileObj.put("type", "file");
			targetFileObj.put("version", 1);
			if (!workflowId.isEmpty()) {
				targetFileObj.put("parentId", workflowId);
			}
			else if (!projectId.isEmpty()) {
				targetFileObj.put("parentId", projectId);
			}

			newFile = new EnvoyFile(targetFileObj, groupId, currentOrganizationId);
			newFile.setDisplayCreationDate(AuthML.displayFileCreationDate);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(newFile);
	}

	/**
	 * Folders get a random UUID id, so a folder's id changes each time the tree is rebuilt;
	 * createdBy is the current user and the child list starts empty.
	 */
	private EnvoyFolder createFolder(String name, String groupId, String createdAt) {
		JSONObject obj = new JSONObject();
		JSONArray emptyChildArray = new JSONArray();   // A JSONArray.length() will return 0

		try {
			obj.put("createdAt", createdAt);
			obj.put("createdBy", FEBState.getInstance().getUserId());
			obj.put("name", name);
			obj.put("id", ""+ UUID.randomUUID().toString());
			obj.put("type", "folder");
			obj.put("version", 1);
			obj.put("childIds", emptyChildArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(new EnvoyFolder(obj, groupId, currentOrganizationId));
	}


	// structure data from project file/folder uploads?folders=true
	private void parseOrgFoldersResponseJSON(JSONObject responseJSON, String projectId) {
		try {
			BDRCOrganization organization  = FEBState.getInstance().findOrganization(currentOrganizationId);
			if (organization == null)
				return;
			EnvoyProject root = organization.findProjectWithId(projectId);
			if (root == null)
				return;

			if (responseJSON == null)
				return;
			JSONArray dataArray = responseJSON.getJSONArray("data");
			for (int i=0; i<dataArray.length(); i++) {
				JSONObject obj = dataArray.getJSONObject(i);
				buildFoldersAndFiles(obj, root, organization, projectId);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// recursive folder parse to handle sub-folders
	private void buildFoldersAndFiles(JSONObject folderObj, AbstractEnvoyObject parentFolderObj, BDRCOrganization organization, String projectId) {

		// Creates the folder and attaches it, then follows its "files" link and its "folders" link
		// with two more GETs, recursing into each sub-folder, so a tree of n folders costs 2n
		// requests. A missing key stops only the branch being built.
		try {
			JSONObject attrObj = folderObj.getJSONObject("attributes");
			JSONObject linksObj = folderObj.getJSONObject("links");
			String foldersURL = linksObj.getString("folders");
			String name = attrObj.getString("name");
			EnvoyFolder folder = createFolder(name, parentFolderObj.getGroupId(), "UnknownCreatedAt" );
			parentFolderObj.addChild(folder, AuthML.displayDuplicateFiles);
			folder.setParent(parentFolderObj);
			// files in this folder
			String filesURL = linksObj.getString("files");
			// Set before each GET because the recursive calls below change it.
			requestType = RequestTypes.PROJECT_FILES;
			if (sendHttpsGET(filesURL) && responseJSON!=null){
				// The array is held in a local before any further request replaces responseJSON.
				JSONArray dataArray = responseJSON.getJSONArray("data");
				for (int i=0; i<dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					EnvoyFile targetFile = createFile(obj, organization, projectId);
					if (targetFile != null) {
						// Same-name conflicts are settled by addFileToFolder, which may drop this
						// file.
						if (addFileToFolder(folder, targetFile, AuthML.displayDuplicateFiles) ) {
							if (AuthML.outputResponsesToConsole)
								System.out.println("Found older file named "+targetFile.getName()+ " in folder "+folder.getName());
						}
						targetFile.setParent(folder);
					}
				}
			}

			// now let's get sub-folders
			requestType = RequestTypes.PROJECT_FOLDERS;
			if (sendHttpsGET(foldersURL) && responseJSON!=null) {
				JSONArray dataArray = responseJSON.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					// recursive call
					buildFoldersAndFiles(obj, folder, organization, projectId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if an older file with the same name was replaced,
	 * otherwise returns false
	 * */
	private boolean addFileToFolder(EnvoyFolder folder, EnvoyFile file, boolean displayDuplicateFiles) {

		// Example: the folder holds x.acs created at T1 and the new x.acs was created at T2, later
		// than T1, so the old one is removed, the new one added and true returned; if T2 is not
		// later, the new file is dropped and false returned. With displayDuplicateFiles true no
		// names are compared and the file is always added. An unparsable createdAt is logged and
		// treated as no match.
		List<EnvoyFile> folderFiles = folder.getFiles();
		boolean keepNewFile = true;
		boolean foundOlderFile = false;
		EnvoyFile toReplace = null;
		for (EnvoyFile peerFile : folderFiles) {
			if (!displayDuplicateFiles) {
				if (peerFile.getName().equals(file.getName())) {
					try {
						if (Instant.parse(peerFile.getCreatedAt()).isBefore(Instant.parse(file.getCreatedAt()))) {  //peerFile is older
							toReplace = peerFile;
							foundOlderFile = true;
						}
						else {
							keepNewFile = false;  // we already have a newer file
						}
					}
					catch (DateTimeParseException x) {
						System.out.println("AbstractEnvoyObject.addFile "+x.getLocalizedMessage());
					}
				}
			}
			// Stops at the first same-named file once it has decided the outcome.
			if (toReplace != null || ! keepNewFile)
				break;
		}
		if (toReplace != null) {
			folder.getFiles().remove(toReplace);
		}
		if (keepNewFile)
			folder.addFile(file);
		return(foundOlderFile);
	}


	/**
	 * Adds a BDRCProject for each "projects" record in data, parented to the organization and
	 * added to its group when that group is known; createdAt is taken from updated_at. Then each
	 * "workflows" record in included that is published but not completed is attached to the
	 * project named by its project_id, provided that project came in this response. A missing key
	 * aborts the rest of the parse.
	 */
	private void parseOrgProjectsResponseJSON() {
		try {
			if (responseJSON == null || responseJSON.names() == null)
			return;
			BDRCOrganization organization  = FEBState.getInstance().findOrganization(currentOrganizationId);
			if (organization == null)
				return;
			JSONArray projectsArray = responseJSON.getJSONArray("data");
			JSONArray includedArray = responseJSON.isNull("included") ?  null : responseJSON.getJSONArray("included");
			// Projects created here, keyed by id, so included workflows can find their parent.
			Map<String, AbstractEnvoyObject> orphanProjectsMap = new HashMap<String, AbstractEnvoyObject>();

			if (projectsArray == null)
				return;
			for (int i = 0; i < projectsArray.length(); i++)
			{
				JSONObject projectsObj = projectsArray.getJSONObject(i);
				switch (projectsObj.getString("type")) {
					case "projects":
						String projectId = projectsObj.getString("id");
						JSONObject projectAttributesObj = projectsObj.getJSONObject("attributes");

						String groupId = Integer.toString(projectAttributesObj.getInt("group_id"));
						String projectOrgId = Integer.toString(projectAttributesObj.getInt("organization_id"));
						projectAttributesObj.put("createdAt", projectAttributesObj.getString("updated_at"));
						projectAttributesObj.put("createdBy", Integer.toString(projectAttributesObj.getInt("created_by")));
						projectAttributesObj.put("type", "project");
						projectAttributesObj.put("id", projectId);
						projectAttributesObj.put("version", "1");

						EnvoyGroup group = organization.findGroupWithId(groupId);
						EnvoyProject project = new BDRCProject(projectAttributesObj, groupId, projectOrgId);
						orphanProjectsMap.put(projectId, project);

						project.setParent(organization);
						organization.getProjects().add(project);
						if (group != null)
							group.addProject(project);

						break;
					default:
						break;
				}

			}

			// workflows in the "included" array are attached to their projects
			for (int i = 0; includedArray != null && i < includedArray.length(); i++)
			{
				JSONObject includedObj = includedArray.getJSONObject(i);
				switch (includedObj.getString("type")) {

					case "workflows":
						JSONObject wfObj = new JSONObject();
						JSONObject workFlowAttributesObj = includedObj.getJSONObject("attributes");

						// With a default of "null", both a missing key and a JSON null read as
						// "null".
						String workflowCompletedAt = workFlowAttributesObj.optString("completed_at", "null");
						String workflowPublishedAt = workFlowAttributesObj.optString("published_at", "null");

						if ((workflowCompletedAt.equals("null") && !workflowPublishedAt.equals("null"))) {
							String id = includedObj.getString("id");
							String groupId = Integer.toString(workFlowAttributesObj.getInt("group_id"));
							Integer projectIdInt = workFlowAttributesObj.getInt("project_id");
							AbstractEnvoyObject workflowParent = orphanProjectsMap.get(Integer.toString(projectIdInt));
							if (workflowParent == null) {
								break;
							}
							wfObj.put("createdAt", workFlowAttributesObj.getString("created_at"));
							wfObj.put("createdBy", Integer.toString(workFlowAttributesObj.getInt("created_by")));
							String name = workFlowAttributesObj.getString("name");
							wfObj.put("name", name);
							wfObj.put("id", id);
							wfObj.put("type", "workflow");
							wfObj.put("version", 1);
							EnvoyWorkflow wf = new BDRCWorkflow(wfObj, groupId, ((EnvoyProject) workflowParent).getTaskspaceId());

							wf.setParent(workflowParent);
							((EnvoyProject) workflowParent).addWorkflow(wf);
							if (AuthML.outputObjectsMapToConsole)
								System.out.println("EnvoyAPI.parseOrgProjectsResponseJSON new EnvoyWorkflow name=" + name + " id=" + id);
						}
						break;
					default:
						break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * First collects the ids of groupUsers records in included whose user_id equals the current
	 * FEBState user id, then adds a BDRCGroup for each group whose relationships.groupUsers.data
	 * references one of those ids. Without an included array nothing is added.
	 */
	private void parseOrgGroupsResponseJSON() {
		try {
			if (responseJSON == null || responseJSON.names() == null)
				return;
			BDRCOrganization organization  = FEBState.getInstance().findOrganization(currentOrganizationId);
			if (organization == null)
				return;
			JSONArray data = responseJSON.getJSONArray("data");
			JSONArray included = responseJSON.isNull("included") ?  null : responseJSON.getJSONArray("included");
			if (data == null || included == null)
				return;

			// first need to find the Ids associated with this logged in user
			List<String> userGroupIds = new ArrayList<String>();
			String currentUserId = FEBState.getInstance().getUserId();
			for (int i=0; i<included.length(); i++) {
				JSONObject obj = included.getJSONObject(i);
				switch (obj.getString("type")) {
					case "groupUsers":
						JSONObject attrObj = obj.getJSONObject("attributes");
						String userIdString = Integer.toString(attrObj.getInt("user_id"));
						if (userIdString.equals(currentUserId)) {
							userGroupIds.add(obj.getString("id"));
						}
						break;
				}
			}

			for (int i=0; i<data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				switch (obj.getString("type")) {
					case "groups":
						boolean show = false;
						JSONObject relObj = obj.getJSONObject("relationships");
						if (relObj == null || relObj.toString().isEmpty())
							break;
						JSONObject groupUsersObj = relObj.getJSONObject("groupUsers");
						if (groupUsersObj == null || groupUsersObj.toString().isEmpty())
							break;
						JSONArray dataArray = groupUsersObj.getJSONArray("data");
						if (dataArray == null || dataArray.toString().isEmpty())
							break;
						for (int j=0; j<dataArray.length(); j++) {
							JSONObject groupUserObj = dataArray.getJSONObject(j);
							if ("groupUsers".equals(groupUserObj.getString("type"))) {
								String groupUserId = groupUserObj.getString("id");
								if (userGroupIds.contains(groupUserId)) {
									show = true;
								}
							}
						}
						if (show) {
							EnvoyGroup orgGroup = new BDRCGroup(obj, currentOrganizationId);
							orgGroup.setParent(organization);
							organization.getGroups().add(orgGroup);
						}
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds organization-level workflows: records that are published, not completed and have no
	 * project_id, since workflows under a project are attached by parseOrgProjectsResponseJSON.
	 */
	private void parseOrgWorkflowsResponseJSON() {
		try {
			if (responseJSON == null || responseJSON.names() == null)
				return;
			BDRCOrganization organization  = FEBState.getInstance().findOrganization(currentOrganizationId);
			if (organization == null)
				return;
			JSONArray data = responseJSON.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				switch (obj.getString("type")) {
					case "workflows":
						String id = obj.getString("id");
                        JSONObject wfAttribObj = obj.getJSONObject("attributes");
						// A JSON null stringifies as "null", so contains("null") tests for an
						// unset timestamp.
						if (wfAttribObj != null && !wfAttribObj.toString().isEmpty() &&
                                !wfAttribObj.get("published_at").toString().contains("null") &&
                                wfAttribObj.get("completed_at").toString().contains("null") && wfAttribObj.isNull("project_id")) {
                            JSONObject wfObj = new JSONObject();
							String groupId = Integer.toString(wfAttribObj.getInt("group_id"));
							wfObj.put("createdAt", wfAttribObj.getString("created_at"));
							wfObj.put("createdBy", Integer.toString(wfAttribObj.getInt("created_by")));
							wfObj.put("name", wfAttribObj.getString("name"));
							wfObj.put("id", id);
							wfObj.put("type", "workflow");
							wfObj.put("version", 1);
							wfObj.put("parentId", organization.getId());
                            EnvoyWorkflow orgWorkflow = new BDRCWorkflow(wfObj, groupId, currentOrganizationId);
							orgWorkflow.setParent(organization);
							organization.getWorkflows().add(orgWorkflow);
						}
						break;
					default:
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Streams the body in 4096-byte blocks to the destination after creating its parent
	 * directories; both streams are closed even when a write fails. downloadedZipFile is set only
	 * once the copy finishes, so a failure midway leaves it as it was.
	 */
	private void doDownload(HttpsURLConnection conn) throws IOException {
		InputStream initialStream = conn.getInputStream();
		// Example: zipFileName "out/ws.zip" becomes the user temp folder path followed by
		// "out/ws.zip", while an absolute zipFileName is used as it stands.
		String downloadedFilePath=HomeEnv.getInstance().getUserTempFolder()+downloadingFileName;
		// a given path (absolute, or relative to the user temp folder) is where the file goes
		if (zipFileName != null && !zipFileName.isEmpty())
			downloadedFilePath = new File(zipFileName).isAbsolute() ? zipFileName : HomeEnv.getInstance().getUserTempFolder() + zipFileName;
		new File(downloadedFilePath).getAbsoluteFile().getParentFile().mkdirs();

		FileOutputStream outputStream = new FileOutputStream(downloadedFilePath);

		int bytesRead = -1;
		byte[] buffer = new byte[4096];
		try {
			while ((bytesRead = initialStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			outputStream.close();
			initialStream.close();
		}
		downloadedZipFile = new File(downloadedFilePath);
		downloadingFileName = "";
	}

	/**
	 * Formats the JSONObject with tab indentation
	 */
	public static String prettyprintJson(JSONObject json) {

	    // Reparses the org.json text with Jackson and writes it back with tab indentation for
	    // objects and arrays; null input or a parse failure returns a message string instead of
	    // JSON.
	    String transformedString;
	    ObjectMapper mapper = new ObjectMapper();
	    DefaultIndenter indenter = new DefaultIndenter("\t", DefaultIndenter.SYS_LF);
	    DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
	    printer.indentObjectsWith(indenter);
	    printer.indentArraysWith(indenter);

	    if (json == null)
	    	transformedString = "The JSONObject was null";
	    else {
	        try {
	            Object jsonObj = mapper.readValue(json.toString(), Object.class);
	            transformedString = mapper.writer(printer).writeValueAsString(jsonObj);
	        } catch (IOException e) {
	            e.printStackTrace();
	            transformedString = "An error was encountered while prettyprint formatting the JSONObject";
	        }
	    }
	    return(transformedString);
	}

	/**
	 * Joins all lines with their line breaks dropped, which leaves JSON bodies intact; on a read
	 * error it returns what was read so far.
	 */
	public static String brAsStr(BufferedReader br) {
		String combinedString="";
		String inputLine="";
		try {
			while ((inputLine = br.readLine()) != null)
				combinedString += inputLine;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return combinedString;
	}

	public String getNameForUser(String userHome, String fileLabel) {   // for Envoy, this can just return FensaZa user id
		return(FEBState.getInstance().getUserId());
	}


	@Override
	public String getCachedEnvoyRequests() {
		return(CloudAuthInfo.getInstance().getCachedEnvoyRequests());
	}

	/**
	 * Writes only when AuthML.captureResponsesToFile is on and a directory named Capture exists in
	 * the working directory; each response gets its own file named by current milliseconds and
	 * type, such as EnvoyAPI.<millis>.login.json. A write failure propagates to the caller.
	 */
	private void captureResponsesToFile(String fileType, String strJSON) throws IOException {
		if (!AuthML.captureResponsesToFile)
			return;

		File dir = new File("Capture");	
		if (!dir.exists())
			return;
		File requestResponse = new File(dir, "EnvoyAPI."+System.currentTimeMillis()+"."+fileType+".json");
		FileUtil.write(requestResponse, strJSON);
	}

	/**
	 * Opens the downloaded workspace, unzipping it first unless it is already an .acs file
	 */
	public void dealwithACSImport(String filename){
		File acsFile=null;
		// A name ending ".acs" in any letter case opens directly; anything else is treated as a
		// zip whose first file is unpacked into the user temp folder.
		boolean isACS = (downloadedZipFile.getName().toLowerCase().endsWith(".acs"));
		URI openFileURI = null;
		try {
			if (isACS)
				acsFile = downloadedZipFile;
			else
				acsFile = unzipFile(downloadedZipFile, null);
			openFileURI = acsFile == null ? null : acsFile.toURI();

		} catch (EnvoyException e) {
			e.printStackTrace();
		}
		// Nothing opens when unzipping failed or the archive had no usable entry.
		if (openFileURI == null)
			return;
		FJApplication fj = new FJApplication(new String[]{"open","sesame"});
		fj.openWorkspace(openFileURI);
	}


	/**
	 * Unpacks the first file entry of a zip file into outputFilesDir, or into the user temp folder if outputFilesDir is not specified.
	 * Folder entries and hidden entries are skipped.
	 *
	 * @param inFile : the zip file to unzip
	 * @return the first file unzipped, or null if there is none
	 * @throws EnvoyException
	 */
	private File unzipFile(File inFile, File outputFilesDir) throws EnvoyException {
		ZipFile zipFile = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		File firstFileUnzipped = null;

		if (inFile == null)
			return null;

		try {
			zipFile = new ZipFile(inFile);

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			String finalOutDir = null;
			if (outputFilesDir == null)
				finalOutDir = HomeEnv.getInstance().getUserTempFolder();
			else {
				finalOutDir = outputFilesDir.getAbsolutePath();
			}
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();

				// folder objects can safely be ignored
				if (ze.isDirectory()) {
					continue;
				}

				if (ze.getName().startsWith(".")) {// Skip hidden files on OS X
					continue;
				}

				// Later entries are still enumerated but skipped.
				if (firstFileUnzipped != null)
					continue;   // only the first file is unpacked

				// Entry names may use either separator; both branches below convert them to the
				// platform's.
				String unzippedLocalCopy = FileUtil.concat(new String[]{finalOutDir, ze.getName()});
				//eliminate backslashes for relative paths
				if (HomeEnv.isWindows())
					unzippedLocalCopy = unzippedLocalCopy.replace('/', File.separatorChar);
				else
					unzippedLocalCopy = unzippedLocalCopy.replace('\\', File.separatorChar);

				// setup current unzippedFile
				File unzippedFile = new File(unzippedLocalCopy);
				// Canonical paths resolve "..": an entry "../x.acs" lands outside finalOutDir and
				// throws, and the outer catch rewraps it so the message starts with
				// "EnvoyUtil.unzipFile: ". The appended separator also rejects a sibling directory
				// whose name merely begins with the output directory's name.
				if (!unzippedFile.getCanonicalPath().startsWith(new File(finalOutDir).getCanonicalPath() + File.separator))
					throw new EnvoyException("the entry " + ze.getName() + " lies outside " + finalOutDir);
				firstFileUnzipped = unzippedFile;

				try {
					FileUtil.createFile(unzippedFile);
					fos = new FileOutputStream(unzippedFile);
					bis = new BufferedInputStream(zipFile.getInputStream(ze));

					FileUtil.transfer(bis, fos);

				} catch (IOException e) {
					throw new EnvoyException("EnvoyUtil.unzipFile: " + e.getMessage());
				} finally {
					FileUtil.close(bis);
					FileUtil.close(fos);
				}

			}

		} catch (Exception ex) {
			throw new EnvoyException("EnvoyUtil.unzipFile: " + ex.getMessage());
		} finally {
			FileUtil.close(zipFile);
		}
		return firstFileUnzipped;
	}

	@Override
	public boolean submitFileDeleteRequest(EnvoyFile fileToDelete) {

		requestType = RequestTypes.FILES_DELETE;
		String url = EnvoyUtil.getBDRCBaseURL()+"/files/"+ fileToDelete.getId();
		// The result is the response handler's verdict; the cached tree is not changed here.
		return sendHttpsDELETE(url);
	}

	@Override
	public boolean submitProjectDeleteRequest (EnvoyProject projectToDelete) {

		requestType = RequestTypes.PROJECT_DELETE;
		String url = EnvoyUtil.getBDRCBaseURL()+"/groups/"+ projectToDelete.getGroupId() +"/projects/"+projectToDelete.getId();
		return sendHttpsDELETE(url);
	}

	@Override
	public boolean submitWorkflowDeleteRequest (EnvoyWorkflow workflowToDelete) {

		requestType = RequestTypes.WORKFLOW_DELETE;
		String url = EnvoyUtil.getBDRCBaseURL()+"/groups/"+ workflowToDelete.getGroupId() +"/workflows/"+workflowToDelete.getId();
		return sendHttpsDELETE(url);
	}

	/**
	 * Sends DELETE with the bearer token when one is held; success is the response handler's
	 * verdict, and the body is read only for console output and capture. With request-cache
	 * debugging on, an entry recording OK or FAIL and the elapsed time is written even after a
	 * failure.
	 */
	private boolean sendHttpsDELETE(String sUrl) {
		boolean b = false;
		CloudAuthInfo authInfo = CloudAuthInfo.getInstance();

		long startTime = System.currentTimeMillis();
		try {
			URL url = new URL(sUrl);
			HttpsURLConnection conn = (HttpsURLConnection) UriUtil.getConnection(url);

			if (hasBDRCToken()) {
				conn.setRequestProperty("Authorization", "Bearer " + BDRCJWT);
			}
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestMethod("DELETE");
			conn.setConnectTimeout(BDRCPrefs.getInstance().getConnectionTimeout());
			conn.setUseCaches(false);
			conn.connect();
			CloudResponseHandler respHandlr = new EnvoyResponseHandler(authInfo);
			b = respHandlr.handleNetworkResponse(conn);
			if (b) {
				// handle response
				JSONObject responseObj = new JSONObject();
				switch (requestType) {
					case WORKFLOW_DELETE:
					case FILES_DELETE:
					case PROJECT_DELETE:
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String strJSON = brAsStr(br);
						br.close();
						try {
							responseObj = new JSONObject(strJSON);
							captureResponsesToFile("delete", strJSON);
							if (AuthML.outputResponsesToConsole)
								System.out.println("EnvoyAPI " + requestType + " responseObj: \n" + responseObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}


			}

		} catch (SSLHandshakeException he) {
			authInfo.appendToUserMessage("The FensaZa Portal server is not responding properly to HTTPS requests.");
			he.printStackTrace();
		} catch (UnknownHostException uhe) {
			authInfo.appendToUserMessage("The URL for the FensaZa Portal server is no longer valid (Unknown Host).");
		} catch (IOException ioe) {
			System.out.println("IOException caught in EnvoyAPI.sendHttpsDELETE(): ");
			ioe.printStackTrace();
		}

		if (AuthML.DEBUG_ENVOY_REQUEST_CACHE){
			long elapsedTime = System.currentTimeMillis() - startTime;
			try {
				JSONObject request = new JSONObject();
				request.put("type", requestType.toString());
				request.put("url", sUrl);
				JSONObject response = new JSONObject();
				response.put("response", b==true ? "OK" : "FAIL");
				String prettyResponse = prettyprintJson(response);
				prettyResponse = prettyResponse.replaceAll("\t", " ");
				CloudAuthInfo.getInstance().writeToRequestCache(request, prettyResponse, elapsedTime);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return b;
	}

	/**
	 * Returns the newest same-named file in the target's project or workflow only when it was
	 * created strictly later than the target; an equal time, a missing createdAt or any exception,
	 * such as an unparsable date, gives null.
	 */
	public EnvoyFile checkForNewerWorkspaceWithSameName(EnvoyFile targetFile) {
        try {
            if (targetFile == null || targetFile.getCreatedAt() == null || targetFile.getCreatedAt().isEmpty())
                return null;
            AbstractEnvoyObject parent = targetFile.getParent();
            if (parent == null) {
                // Falls back to the parent chain and then to an organization lookup by parentId.
                parent = findParentProjectOrWorkflow(targetFile);
            }
            if (parent == null)
                return null;  // something is wrong
            Instant targetCreatedAtInstant = Instant.parse(targetFile.getCreatedAt());

            EnvoyFile newestFile = findNewestFileWithName(parent, targetFile.getName());
            if (newestFile != null) {
                Instant newestFileCreatedAtInstant = Instant.parse(newestFile.getCreatedAt());
                if (newestFileCreatedAtInstant.compareTo(targetCreatedAtInstant) > 0)  {
                    return(newestFile);
                }
			}
        }
        catch (Exception ex) {
            System.out.println("checkForNewerWorkspaceWithSameName handled exception: "+ex.getMessage());
        }
		return(null);
	}

	/**
	 * Walks up the parent chain, passing folders, to the first project or workflow. Without one,
	 * it looks parentId up in the file's organization as a project, then as a workflow, and
	 * returns null otherwise.
	 */
	public AbstractEnvoyObject findParentProjectOrWorkflow(EnvoyFile targetFile) {

		AbstractEnvoyObject parent = targetFile.getParent();
		while (parent != null) {
			String parentType = parent.getType();
            if ("project".equals(parentType) || "workflow".equals(parentType))
                return (parent);
			parent = parent.getParent();
		}

        if (parent == null && targetFile.getParentId() != null && !targetFile.getParentId().isEmpty()) {
			BDRCOrganization org = FEBState.getInstance().findOrganization(targetFile.getTaskspaceId());
			if (org != null) {
                EnvoyProject result = org.findProjectWithId(targetFile.getParentId());
                if (result == null)
					return org.findWorkflowWithId(targetFile.getParentId());
                return(result);
            }
		}
		return(parent);
	}


	/**
	 * Example: three files named a.acs created at T1, T3 and T2 give the one at T3. An unparsable
	 * createdAt on a matching file throws DateTimeParseException to the caller; files with other
	 * names are never parsed. Returns null when no file matches.
	 */
	public EnvoyFile findNewestFileWithName(AbstractEnvoyObject parent, String targetFileName) {

		EnvoyFile newestFile = null;
		Instant newestInstant = null;
		for (EnvoyFile peerFile: parent.getFiles()) {
			// find most recently uploaded file with target name
			if (peerFile == null || !peerFile.getName().equals(targetFileName)) {
				continue;
			}
			Instant peerInstant = Instant.parse(peerFile.getCreatedAt());
			if (newestFile == null || peerInstant.compareTo(newestInstant) > 0) {
				newestFile = peerFile;
				newestInstant = Instant.parse(newestFile.getCreatedAt());
			}
		}
		return(newestFile);
	}


	/**
	 * Rebuilds an EnvoyFile from the EnvoyFile child of workspace XML, refreshes its organization
	 * (fetching the organization list first when FEBState has none), then reloads the parent
	 * project or workflow. Returns the cached file only when both id and name match, else the file
	 * built from the XML.
	 */
	public EnvoyFile getWorkspaceFile(SElement wsXML) {

		SElement envoyFile = wsXML.getChild("EnvoyFile");
		if (envoyFile == null)
			return(null);
		EnvoyFile targetFile = new EnvoyFile();
		targetFile.setElement(envoyFile);

		if (FEBState.getInstance().getOrganizations().isEmpty())
			FEBState.getInstance().fetchUserOrganizations();
		// A fresh instance does the refresh, leaving this instance's request state alone.
		new EnvoyAPI().updateOrganization(targetFile.getTaskspaceId());
		BDRCOrganization org = FEBState.getInstance().findOrganization(targetFile.getTaskspaceId());
		if (org == null || targetFile.getId() == null || targetFile.getId().isEmpty())
			return(targetFile);

		// reload the parent project or workflow, showing duplicates, and look for the file there
		boolean originalDisplayDuplicateFiles = AuthML.displayDuplicateFiles;
		try {
			// Forced on during the reload so that same-name suppression, as in addFileToFolder,
			// keeps every version and the file with this exact id can be found; finally restores
			// the flag even when the reload throws.
			AuthML.displayDuplicateFiles = true;
			AbstractEnvoyObject parent = null;
			EnvoyProject project = org.findProjectWithId(targetFile.getParentId());
			if (project != null) {
				new EnvoyAPI().updateProject(org, targetFile.getParentId(), true);
				parent = project;
			} else {
				EnvoyWorkflow workflow = org.findWorkflowWithId(targetFile.getParentId());
				if (workflow != null) {
					new EnvoyAPI().updateWorkflow(org, targetFile.getParentId(), true);
					parent = workflow;
				}
			}
			EnvoyFile existingFile = parent == null ? null : org.findFileWithId(parent, targetFile.getId());
			if (existingFile != null && existingFile.getName().equals(targetFile.getName()))
				return(existingFile);
			else
				return(targetFile);  // doesn't exist!
		}
		finally {
			AuthML.displayDuplicateFiles = originalDisplayDuplicateFiles;
		}
	}


}
