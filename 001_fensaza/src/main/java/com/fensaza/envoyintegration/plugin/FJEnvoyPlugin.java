/*
 * Saves a workspace to a cloud file store and maps its local file references to cloud references.
 * On save, the plugin element under the workspace's Servers child leads to a stored file record.
 * The XML tree is walked to collect local uri, importFile and url attributes. Those files and any
 * chosen plugin-folder files are uploaded, and each collected attribute is rewritten to its new
 * cloud reference. The workspace XML is then written to a temp file and uploaded last. The
 * plugin's own element holds that file record and a References list of path/uri pairs, which the
 * lookup methods read and the upload path extends; two static maps keep per-workspace prompt
 * answers for the life of the process.
 */
package com.fensaza.envoyintegration.plugin;

import com.bdrc.BDRC_State;
import com.bdrc.comms.BDRC_Response;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_FileFolderHolder;
import com.bdrc.model.BDRC_Folder;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.SimpleBDRC_File;
import com.fensaza.bdrc.FensaZaBDRC_CloudAuthInfo;
import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.BDRCUriManager;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.FensaZa_BDRC_State;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.WSTaskExecutor;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.application.workspace.manager.WSSampleMgr;
import com.treestar.fensaza.application.workspace.manager.WorkspaceSaver;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.server.FJServerUtility;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.application.workspace.SWorkspace;
import com.treestar.lib.core.FJEnvoyPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.util.FJProgress;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges a FensaZa workspace and BD Research Cloud. It turns local file references in the
 * workspace XML into cloud references, uploads the data and the workspace itself, and keeps a
 * "References" list pairing local paths with cloud URIs.
 */
public class FJEnvoyPlugin implements FJEnvoyPluginInterface {
    /**
     * Cast from the SWorkspace passed to the constructor; supplies the plugin folder, sample
     * manager, frame and document used during save.
     */
    private Workspace workspace;
    /**
     * This plugin's XML element, holding the BDRC_File or EnvoyFile record and the References
     * list; stays null when the constructor finds no element with this class's name, and the
     * public lookups then return null.
     */
    private SElement element;
    /**
     * Answers to the "save non-essential plugin files" prompt, keyed by the local unpacking
     * directory of the workspace; a missing key means not yet asked, and being static the answer
     * outlives this plugin instance.
     */
    private static Map<String, Boolean> savePluginsFilesAnswer = new HashMap<String, Boolean>();
    /**
     * Answers to the "cache data locally" prompt, keyed the same way as savePluginsFilesAnswer; a
     * missing key means the question will be asked on the next save that uploads files.
     */
    private static Map<String, Boolean> saveCacheFilesAnswer = new HashMap<String, Boolean>();

    /**
     * Accepts either the plugin element itself or a container that holds it, matched by the simple
     * class name.
     */
    public FJEnvoyPlugin( SElement elem, SWorkspace ws) {
        workspace = (Workspace) ws;
        // When neither the element nor any child carries this class's name, element ends up null.
        if (elem.getName().equals(getName()))
            element = elem;
        else
            // this is something like a "Servers" element
            element = elem.findAnyChildWithName(getName());		 
    }

    public void setElement(SElement elem) {
        element = elem;
    }

    /**
     * The simple class name doubles as the XML tag that identifies this plugin's element.
     */
    private String getName() {
        return this.getClass().getSimpleName();
    }

    public String getServerUrl() {
        return EnvoyUtil.getBDRCBaseURL();
    }

    /**
     * Builds a fresh wrapper tagged with the class name, carrying the server URL and a fixed name,
     * and nests an element built from the stored one inside it.
     */
    public SElement getElement() {
        SElement elem = new SElement(getName());
        elem.setString("uri", getServerUrl());
        elem.setString("name", "FJEnvoyPlugin");
        elem.addContent(new SElement(element));
        return elem;
    }

    /**
     * Only when the recorded pluginFolder does not exist on disk does it ask EnvoyUtil for an
     * unpack folder, using the stored envoyPath and file record; the resulting absolute path is
     * then written to both the workspace and its XML. If an EnvoyException occurs, it is printed
     * and neither is updated. The return value depends only on whether the workspace element
     * contains an element with this class's name.
     */
    public boolean openWorkspace(SElement workspaceElement) {
        try {
            String pluginPath = workspaceElement.getString("pluginFolder");
            File unpackFolder = new File(pluginPath);
            if (!unpackFolder.exists()) {
                SimpleBDRC_File file = null;
                String envoyPath = "";
                if (element != null) {
                    SElement elem = getBDRC_FileChild(element);
                    if (elem != null) {
                        file = new SimpleBDRC_File(EnvoyUtil.xmlToJSON(elem));				 
                        envoyPath = elem.getString("envoyPath");
                    }
                }
                unpackFolder = EnvoyUtil.getInstance().getUnpackFolder(envoyPath, file, workspace);
            }
            workspace.setPluginFolder(unpackFolder.getAbsolutePath());
            workspaceElement.setString("pluginFolder", unpackFolder.getAbsolutePath());
        } catch (EnvoyException ex) {
            ex.printStackTrace();
        }
        return workspaceElement.findAnyChildWithName(getName()) != null;
    }

    /**
     * Turns the stored record into a BDRC_File whose path is filePath or, when that is empty,
     * envoyPath. It loads organizations if none are cached and finds the parent project or
     * workflow. It then refreshes folders along the selected folder path and attaches the matching
     * folder as parent. Returns null when there is no stored record.
     */
    private BDRC_File getWorkspaceBDRC_File(SElement myElem, FensaZa_BDRC_State bdrcState) {
        SElement elem = getBDRC_FileChild(myElem);
        if (elem == null)
            return null;
        String path = elem.getString("filePath");
        if (path.isEmpty()) {
            path = elem.getString("envoyPath");
        }
        BDRC_File file = new BDRC_File(path);
        file.fromJSON(EnvoyUtil.xmlToJSON(elem));
        // Organizations must be present before findParentProjectOrWorkflow can resolve the file's
        // parent.
        if (bdrcState.getOrganizations().isEmpty())
            bdrcState.fetchUserOrganizations(new FensaZaBDRC_CloudAuthInfo());
        EnvoyAPI api = new EnvoyAPI(bdrcState);
        BDRC_FileFolderHolder parentObj = (BDRC_FileFolderHolder) api.findParentProjectOrWorkflow(file);
        if (parentObj != null) {
            bdrcState.updateFoldersOnPath(parentObj, bdrcState.getSelectedFolderPath(), api.getCloudAuthInfo());
        }
        BDRC_Folder folder = parentObj == null ? null : parentObj.findFolderOnPath(bdrcState.getSelectedFolderPath());
        file.setParent(folder);	
        if (folder != null) {
            BDRC_File existingFile = folder.getFileWithName(file.getName());
            // The conflict prompt only appears for a record without an id, that is one not yet
            // tied to a cloud file, whose name is already taken in the target folder.
            if (existingFile != null && (file.getId() == null || file.getId().isEmpty())) {
                // Confirming keeps the new record so the upload goes to that name; declining
                // returns the existing cloud file, which doSave then uses for its version check
                // and upload.
                if (SDialogs.confirm(new DictKey("Workspace with name " + file.getName() + " already exists.\nDo you want to overwrite?") ))
                    ;
                else
                    return existingFile;
            }
        }
        return file;
    }

    /**
     * The parent id is tried first as a project, then as a workflow. Folders on parentPath are
     * refreshed before searching so files uploaded moments earlier are visible. Returns null when
     * the organization, holder or folder cannot be found.
     */
    private BDRC_File findBDRC_FileWithName(BDRC_Organization org, String organizationId, String parentId, String parentPath, String name, BDRC_State bdrcState) {
        if (org == null)
            return null;
        Object holder = org.findProjectWithId(parentId);
        if (holder == null)
            holder = org.findWorkflowWithId(parentId);
 		
        if (holder != null) {	
            bdrcState.updateFoldersOnPath((BDRC_FileFolderHolder) holder, parentPath, new FensaZaBDRC_CloudAuthInfo());
            BDRC_Folder folder = ((BDRC_FileFolderHolder)holder).findFolderOnPath(parentPath);
            if (folder != null) {
                return findEnvoyFileWithName(folder, organizationId, name);
            }
        }
        return null;		 
    }

    /**
     * Skips null or deleted files and files of other organizations, then returns the first whose
     * name matches.
     */
    private BDRC_File findEnvoyFileWithName(AbstractBDRC_Object parent, String organizationId, String name) {
        if (parent == null || parent.isDeleted())
            return null;	
        for (BDRC_File file : parent.getFiles()) {
            if (file == null || file.isDeleted() || !file.getOrganizationId().equals(organizationId))
                continue;
            String encodedName = UriUtil.encode(name);			
            String decodedName = UriUtil.decode(file.getName());			
            // A name matches in three ways: the stored name equals the search name, the stored
            // name equals the encoded search name, or the decoded stored name equals the search
            // name.
            boolean nameMatch = file.getName().equals(name) || file.getName().equals(encodedName) || decodedName.equals(name); 				
            if (nameMatch)
                return file;
        }		 
        return null;	
    }

    /**
     * Runs the save inline while the application is quitting and on a background task otherwise.
     */
    public void save(SElement workspaceElement) {
        save(workspaceElement, !ApplicationInfo.getApplication().isQuitting());
    }

    /**
     * The lock check and its prompt run on the calling thread before any task is queued. A locked
     * workspace never reaches doSave: if the user confirms, it is handed to
     * EnvoyUtil.doSaveToEnvoy for a save under a new name, and either way the method returns.
     */
    private void save(SElement workspaceElement, boolean spawnThread) {
        EnvoyUtil.getInstance().authenticateEnvoy();
        SElement servers = workspaceElement.getChild("Servers");
        SElement pluginElem = servers == null ? null : servers.findAnyChildWithName(getName());		 
        if (pluginElem == null)
            return;
        SElement envoyFileElem = getBDRC_FileChild(pluginElem);	
        if (envoyFileElem == null)
            return;		
        String path = envoyFileElem.getString("filePath");
        if (path.isEmpty())
            path = envoyFileElem.getString("envoyPath");
        BDRC_File file = new BDRC_File(path);
        file.fromJSON(EnvoyUtil.xmlToJSON(envoyFileElem));	
        // Only a record that already has an id refers to an existing cloud file, so only such a
        // record can be locked.
        if (!StringUtil.isEmptyOrWhite(file.getId())) {
            EnvoyAPI api =  new EnvoyAPI(EnvoyUtil.createBDRC_State());
            if (api.isFileLocked(file.getId())) {
                String msg = "The workspace it is locked by another user, it is needed to save as a new name.\n";
                msg += "Would you like to continue?";
                if (SDialogs.confirm(new DictKey(msg), false))
                    EnvoyUtil.getInstance().doSaveToEnvoy(workspace);	
                return;
            }		 
        }				
        // Any Throwable from doSave is printed and shown as a generic notice, so a failure on the
        // worker thread still reaches the user.
        Runnable task = () -> {
            try {
                doSave(workspaceElement);
            } catch (Throwable ex) {
                ex.printStackTrace();
                SDialogs.notify("An unexpected error occurred while saving");
            }
        };
        if (spawnThread)
            WSTaskExecutor.execute(task);
        else
            task.run();
    }

    /**
     * Refreshes the parent so its file list reflects the uploads; a parent type other than
     * "project" or "workflow" is left untouched.
     */
    private void updateWorkspaceParentProjectOrWorkflow(String parentId, String parentType, String orgId, FensaZa_BDRC_State bdrcState) {
        BDRC_Organization org = bdrcState.findOrganization(orgId);
        EnvoyAPI api = new EnvoyAPI(bdrcState);
        if ("project".equals(parentType))
            api.updateProject(org, parentId, true);
        else if ("workflow".equals(parentType))
            api.updateWorkflow(org, parentId, true);		 	
    }

    /**
     * Steps, in order: resolve the workspace file and its parent, warn about newer versions,
     * optionally convert ACS references, collect local files, decide which plugin-folder files to
     * upload and whether to cache, then hand a WorkspaceSaver to FJApplication that uploads data
     * before the workspace XML.
     */
    private void doSave(SElement workspaceElement) {
        EnvoyUtil.getInstance().authenticateEnvoy();
        SElement servers = workspaceElement.getChild("Servers");
        SElement pluginElem = servers == null ? null : servers.findAnyChildWithName(getName());		 
        if (pluginElem == null)
            return;
        SElement envoyFileElem = getBDRC_FileChild(pluginElem);	
        FensaZa_BDRC_State bdrcState = EnvoyUtil.getBDRC_State();
        BDRC_File wspFile = getWorkspaceBDRC_File(pluginElem, bdrcState);
        if (wspFile == null)
            return;

        EnvoyAPI api = new EnvoyAPI(bdrcState);
        // If the parent is not in the cached tree, fetchToParent loads it and it is attached to
        // the file so later path calls work.
        AbstractBDRC_Object wspFileParent = api.findParentProjectOrWorkflow(wspFile);
        if (wspFileParent == null) {
            wspFileParent = api.fetchToParent(wspFile);
            wspFile.setParent(wspFileParent);
        }
        if (wspFileParent == null) {
            SDialogs.notify("Failed to save " + wspFile.getName() + " because no parent project or workflow was found.");
            return;
        }			
        // A most-recent version with a different id means another save happened since this record
        // was stored. The prompt shows its createdAt, formatted when Instant.parse accepts it and
        // raw otherwise. Declining cancels the whole save.
        BDRC_File newerWsp = api.getMostRecentFileVersion(wspFile);
        if (newerWsp != null && !newerWsp.getId().equals(wspFile.getId())) {
            String msg = "A newer version of this workspace was saved by\n another user at ";
            String updatedAt = newerWsp.getCreatedAt();
            SimpleDateFormat fmt = new SimpleDateFormat("MMM/d/yyyy hh:mm a");
            try {
                Instant instant = Instant.parse(newerWsp.getCreatedAt());		
                updatedAt = fmt.format(Date.from(instant));			 
            } catch(Exception e) {
                e.printStackTrace();
            }
            msg += updatedAt + ".\n";
            msg += "Saving this workspace with the same name will \nmake that version available only by download \nthrough the website.\n";
            msg += "Would you like to continue?";
            if (!SDialogs.confirm(new DictKey(msg), false))
                return;
        }

        String envoyPath = "";
        // envoyPath is the record's attribute when present, otherwise the path of the file's
        // parent; with no record it stays empty.
        if (envoyFileElem != null) {
            if (!envoyFileElem.hasAttribute("envoyPath"))
                envoyPath = EnvoyUtil.getEnvoyPath(wspFile.getParent());
            else
                envoyPath = envoyFileElem.getString("envoyPath");
            // For convertACS workspaces a first pass rewrites references using a map that also
            // holds paths resolved inside the plugin folder, so relative ACS paths become cloud
            // refs before the general pass.
            boolean convertACS = envoyFileElem.getBool("convertACS");
            if (convertACS) {
                String pluginFolder = workspaceElement.getString("pluginFolder");
                Map<String, String> map = makeMap(element.getChild("References"), pluginFolder);
                try {
                    updateACSReferencesToEnvoy(workspaceElement, map);
                } catch (EnvoyException ex) {
                    ex.printStackTrace();
                }			 
            }
        }
        String finalEnvoyPath = envoyPath;

        String wspDirName = wspFile.getName();
        // Strips a ".wsp" suffix case-insensitively: "Run1.WSP" becomes "Run1", the folder name
        // under which plugin files are placed.
        if (wspDirName.toLowerCase().endsWith(".wsp"))
            wspDirName = wspDirName.substring(0, wspDirName.length() - ".wsp".length());
        String finalWspDirName = wspDirName;
        // Known local paths in References are rewritten in place by the next call; every other
        // local file reference is gathered into newFiles for upload.
        Map<String, String> map = makeMap(element.getChild("References"));
        List<BDRC_FileXMLReference> newFiles = new ArrayList<>();
        try {
            updateUriReferencesToEnvoy(workspaceElement, map, newFiles, finalEnvoyPath);
        } catch (EnvoyException ex) {
            ex.printStackTrace();
        }	
        // One key ties both prompt answers to this workspace's local unpacking directory, so
        // reopening the same workspace reuses them.
        String keyWSP = BDRCUriManager.getLocalUnpackingWSPDir(finalEnvoyPath, wspFile);
        Boolean cacheFiles = saveCacheFilesAnswer.get(keyWSP);
        Boolean savePluginsData = savePluginsFilesAnswer.get(keyWSP);
        Map<String, String> pluginsFiles = new LinkedHashMap<>();
        if (workspace.getPluginFolder() != null && new File(workspace.getPluginFolder()).exists()) {
            File pluginFolder = new File(workspace.getPluginFolder());
            // The cloud folder named after the workspace, inside its parent, is where plugin files
            // from earlier saves would live.
            AbstractBDRC_Object parentFolder = EnvoyUtil.findFileHolderAlongPath(wspFileParent, finalWspDirName);
            try {					 
                // Files already queued as newFiles and files already listed in References are
                // passed so the sync step can tell them apart from plugin-folder files.
                Collection<String> localFiles = newFiles.stream().map((ref) -> {return ref.localFilePath;}).collect(Collectors.toList());
                Collection<String> refFiles = map.values();
                Set<String> found = new HashSet<>();
                EnvoyUtil util = EnvoyUtil.getInstance();
                Map<String, BDRC_File> toSynchronize = util.extractFilesToSynchronized(pluginFolder, (BDRC_Folder) parentFolder, found, refFiles, localFiles);
                // When that folder exists, no answer is stored, and the sync result has any
                // non-null cloud file or any found entry, plugin files are uploaded without asking
                // and caching defaults to yes; this choice is not stored.
                if (parentFolder != null && savePluginsData == null && (toSynchronize.values().stream().filter((value) -> {return value != null;}).findAny().isPresent() || found.size() > 0)) {
                    if (cacheFiles == null)
                        cacheFiles = true;
                    savePluginsData = true;
                }
                // Sizes are summed in bytes and divided by 1048576 with integer division:
                // 3,500,000 bytes shows "3 MB", and anything under 1 MB shows "< 1 MB". The answer
                // is stored under keyWSP.
                if (toSynchronize.size() > 0 && savePluginsData == null) {
                    long totalSize = 0;
                    for (String f : toSynchronize.keySet())
                        totalSize += new File(f).length();
                    totalSize /= 1024 * 1024;
                    String sizeMessage = totalSize <= 0 ? "< 1 MB" : totalSize + " MB";					 
                    String msg = "Essential files within the plugins folder will be saved to BDRC.\nDo you want to also save additional non-essential files (" + sizeMessage + ")?"; 
                    savePluginsData = SDialogs.confirm(new DictKey("envoyPlugin.message.uploadNonEssentialFiles", msg), true);
                    savePluginsFilesAnswer.put(keyWSP, savePluginsData);
                }
                // Each selected plugin file maps to envoyPath/workspace-name/sub-folder, where the
                // sub-folder is its location relative to the plugin folder.
                if (savePluginsData != null && savePluginsData) {
                    toSynchronize.keySet().forEach((localPath) -> {
                        File localFile = new File(localPath);
                        String relativeEnvoyFolder = EnvoyUtil.getEnvoyPath(finalEnvoyPath, finalWspDirName, getEnvoyRelativePath(workspace, localFile));
                        pluginsFiles.put(localPath, relativeEnvoyFolder);
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The cache question is asked only if something will be uploaded and no answer exists;
        // with nothing to upload and no answer, storeInCache defaults to true.
        int filesToUpload = pluginsFiles.size() + newFiles.size();
        if (filesToUpload > 0 && cacheFiles == null) {
            String msg =  "Would you like to cache the data in this workspace locally so it can be accessed on this computer without re-downloading?";
            cacheFiles = SDialogs.confirm(new DictKey(msg), true);
            saveCacheFilesAnswer.put(keyWSP, cacheFiles);
        }
        boolean storeInCache = cacheFiles == null ? true : cacheFiles;
        // sz counts data files plus the workspace itself; a progress dialog only appears with at
        // least two data files, so one data file gives sz = 2 and no dialog.
        int sz = filesToUpload + 1;
        FJProgress progress = null;
        if (sz > 2) {
            progress = new FJProgress();
            progress.startProgress(workspace.getFrame(), new DictKey("Uploading to BD Research Cloud"), sz);
        }	 	 
        // Any previous temp copy is deleted first and parent folders are created. The file is
        // marked to be removed when the JVM exits.
        File wspTempFile = new File(HomeEnv.getInstance().getUserTempFolder(), "wspUploading" + File.separator + BDRCUriManager.getWSPCacheDir(finalEnvoyPath, wspFile) + File.separator + wspFile.getName());
        wspTempFile.delete();
        wspTempFile.getParentFile().mkdirs();
        wspTempFile.deleteOnExit();
        AbstractBDRC_Object finalWspFileParent = wspFileParent;
        // Runs inside FJApplication.saveWorkspace with the progress passed above. Data files are
        // uploaded first so their cloud refs can be written into the XML. Plugin-only state is
        // stripped and the workspace is written and uploaded. The stored record gets the new id,
        // createdAt and version, and finally plugin files are copied into the cache.
        WorkspaceSaver saver = (ws, prog) -> {
            try {
                ws.getWindow().setStatus("Uploading ...");
                if (wspFile != null && filesToUpload > 0) {				 
                    BDRC_Response response = uploadFiles(wspFile, finalWspFileParent, finalEnvoyPath, workspaceElement, pluginsFiles, newFiles, prog, storeInCache);		 
                    // Code 720 is the cancel code set in uploadFiles. Neither 720 nor 700 leads to
                    // the ACS prompt; other failures, including 710 when the user declines missing
                    // files, do.
                    if (!response.success) {
                        if (prog != null) {
                            prog.endProgress();
                            // Setting prog to null keeps the finally block from ending the
                            // progress a second time.
                            prog = null;
                        }
                        if (response.responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                            SDialogs.notify("No permission to upload files to project or workflow");						 
                        else if (!(response.responseCode == 720 || response.responseCode == 700))
                            promptToSaveToACS();
                        return "Failed to upload files";
                    }
                }
                // References, pluginFolder and nonAutoSaveFileName are removed from the XML that
                // gets written, so the uploaded copy carries none of them.
                pluginElem.removeChild("References");
                workspaceElement.removeAttribute("pluginFolder");
                workspaceElement.removeAttribute("nonAutoSaveFileName");
                String newWspFileId = wspFile.getId();
                String newWspCreatedAt = "";
                new XMLUtil().write(workspaceElement, wspTempFile);
                if (prog != null)
                    prog.stepProgress();
                // With an empty envoyPath the workspace is uploaded under its bare file name,
                // otherwise as envoyPath + "/" + name.
                String envoyUploadPath = finalEnvoyPath == null || finalEnvoyPath.isEmpty() ? wspTempFile.getName() : finalEnvoyPath + "/" + wspTempFile.getName();
                AbstractBDRC_Object parentObj = wspFile.findParentProjectOrWorkflow();
                BDRC_Response response = new EnvoyAPI(bdrcState).uploadFile(wspTempFile, envoyUploadPath, parentObj, true);
                if (!response.success) {
                    if (prog != null) {
                        prog.endProgress();
                        prog = null;
                    }	
                    if (response.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        SDialogs.notify("No permission to upload FensaZa workspace to project or workflow");
                        return "No permission for upload";
                    } else if (response.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        SDialogs.notify("Could not upload file (bad request)");
                        return "Bad request";
                    } else if (response.responseCode != 720)
                        promptToSaveToACS();	
                    return "Failed to upload workspace";
                } else {
                    // If the response carries the created file, its id and createdAt are used.
                    // Otherwise the old id is kept and createdAt becomes the current instant.
                    BDRC_File newCreatedWspFile = response.uploadedFile;
                    if (newCreatedWspFile != null) {					 		
                        newWspFileId = newCreatedWspFile.getId();	
                        newWspCreatedAt = newCreatedWspFile.getCreatedAt();	 		
                    } else
                        newWspCreatedAt =  Instant.now().toString();	
                    JSONObject wspJSON = wspFile.toJSON();
                    try {
                        wspJSON.put("createdAt", newWspCreatedAt);
                        wspJSON.put("id", newWspFileId);
                    } catch(JSONException e) {}									
                    wspFile.fromJSON(wspJSON);	
                    SElement elem = getBDRC_FileChild(element);
                    if (elem != null) {
                        // The new version follows the newer cloud version when one was found, else
                        // the stored one: stored 3 with another user's version 5 gives 6, with
                        // none gives 4.
                        int newVersion = newerWsp == null ? elem.getInt("version") + 1 : newerWsp.getVersion() + 1;
                        elem.setInt("version", newVersion);											
                        elem.setString("createdAt", newWspCreatedAt);	
                        elem.setString("id", newWspFileId);	 
                    }
                }
            } finally {
                if (prog != null)
                    prog.endProgress();
            }
            ws.getWindow().setStatus("Upload complete", 4000);
            // After a successful upload each plugin file still on disk is copied to
            // cacheDir/workspace-name/sub-folder. A file already at that spot is skipped. The
            // plugin folder is then pointed at the cache copy.
            if (storeInCache) {
                File wspCacheDir = new File(BDRCUriManager.getLocalUnpackingWSPDir(finalEnvoyPath, wspFile));
                for (Map.Entry<String, String> ref : pluginsFiles.entrySet()) {
                    String localFilePath = ref.getKey();
                    File localFile = new File(localFilePath);
                    if (!localFile.exists())
                        continue;
                    // Unlike the upload target, this path leaves out the cloud envoyPath, so the
                    // cache mirrors only the layout under the workspace folder.
                    String relativeEnvoyFolder = EnvoyUtil.getEnvoyPath(finalWspDirName, getEnvoyRelativePath(workspace, localFile));
                    relativeEnvoyFolder = relativeEnvoyFolder.replace(UriUtil.URI_SLASH_Char, File.separatorChar);
                    try {
                        File finalCacheFile = new File(wspCacheDir + File.separator + relativeEnvoyFolder + File.separator + localFile.getName());
                        if (finalCacheFile.getAbsolutePath().equals(localFilePath))
                            continue;
                        finalCacheFile.getParentFile().mkdirs();
                        Files.copy(localFile.toPath(), finalCacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }		 
                workspace.setPluginFolder(wspCacheDir.getAbsolutePath() + File.separator + finalWspDirName);
            }	
            return "Success";
        };
        FJApplication.saveWorkspace(saver, workspace, progress);
    }

    /**
     * Offers an ACS save as a fallback after a failed upload; declining does nothing.
     */
    private void promptToSaveToACS() {
        if (SDialogs.confirm(new DictKey("FensaZa was unable to upload files to\nBD Research Cloud.\n\nWould you like to save your analysis as an ACS file?")))
            workspace.getDoc().doSaveACS();
    }

    /**
     * Confirms missing data files, then uploads queued files and extra plugin files in insertion
     * order, stopping at the first failed upload or a cancel. On success it refreshes the parent
     * and, for each uploaded file found again, stores a cloud ref, rewrites the XML attributes and
     * adds a Reference. The in-memory samples are updated last. The response starts with code 700
     * and becomes 200 only when all uploads succeed.
     */
    private BDRC_Response uploadFiles(BDRC_File wspFile, AbstractBDRC_Object wspFileParent, String path, SElement workspaceElement, Map<String, String> extraFiles, List<BDRC_FileXMLReference> newFiles, FJProgress progress, boolean storeInCache) {
        FensaZa_BDRC_State bdrcState = EnvoyUtil.getBDRC_State();
        BDRC_Response response = new BDRC_Response(700,"");
        EnvoyUtil util = EnvoyUtil.getInstance();
        List<BDRC_FileXMLReference> missingFiles = new ArrayList<>();
        for (BDRC_FileXMLReference ref : newFiles) {
            File file = new File(ref.localFilePath);
            if (!file.exists()) 
                missingFiles.add(ref);	
        }
        if (!missingFiles.isEmpty()) {
            String msg = "Some files to be uploaded are missing.\nDo you want to continue?\n";
            for (BDRC_FileXMLReference ref : missingFiles)
                msg += ref.localFilePath + "\n";
            if (!SDialogs.confirm(new DictKey(msg), false)) {
                response.responseMsg = "Files to be uploaded are missing";
                // Code 710 marks that the user declined to continue with missing files.
                response.responseCode = 710;
                return response;
            } else {
                // Missing files are dropped from newFiles, and one progress step is taken for each
                // so the bar's total still adds up.
                newFiles.removeAll(missingFiles);
                for (BDRC_FileXMLReference ref : missingFiles) {
                    if (progress != null)
                        progress.stepProgress();
                }
            }
        }		
        String wspPath = EnvoyUtil.getEnvoyPath(wspFile.getParent());
        Map<String, String> toUpload = new LinkedHashMap<>(); 
        newFiles.forEach((ref)-> {
            toUpload.put(ref.localFilePath, ref.envoyPath);
        });
        // Extra plugin files go after newFiles; one with the same local path replaces that entry's
        // remote path but keeps its earlier position.
        toUpload.putAll(extraFiles);
        for (Map.Entry<String, String> ref : toUpload.entrySet()) {
            String localFilePath = ref.getKey();
            String envoyPath = ref.getValue();
            File file = new File(localFilePath);
            // Extra files were not checked up front, so a missing one is only logged and the
            // upload is still attempted.
            if (!file.exists())
                System.out.println("FJEnvoyPlugin file to upload does not exist: " + file.getAbsolutePath());
            if (progress != null)
                progress.stepProgress();			
            // A remote path that does not already start with the workspace's parent path is placed
            // under it.
            String fullPath = envoyPath.startsWith(wspPath) ? envoyPath : EnvoyUtil.getEnvoyPath(wspPath, envoyPath);			
            String envoyUploadPath = EnvoyUtil.getEnvoyPath(fullPath, file.getName());
            BDRC_Response responseUpload = new EnvoyAPI(bdrcState).uploadFile(file, envoyUploadPath, wspFileParent, false);
            if (!responseUpload.success) {
                return responseUpload;
            }
            // Cancel is checked after each upload, so the file in flight finishes before code 720
            // is returned.
            if (progress != null && progress.progressIsCancelled()) {
                response.responseMsg = "Upload operation cancelled";
                response.responseCode = 720;
                return response;
            }
        }
        response.success = true;
        response.responseCode = HttpURLConnection.HTTP_OK;
 			
        // Refreshing the parent here makes the just-uploaded files findable by name below.
        BDRC_Organization org = bdrcState.findOrganization(wspFile.getOrganizationId());
        String parentId = wspFileParent == null ? wspFile.getParentId() : wspFileParent.getId();
        String parentType = wspFileParent == null ? "project" : wspFileParent.getType();
        if (wspFileParent == null)
            System.out.println("\n********** FJEnvoyPlugin.uploadFiles did not call updateWorkspaceParentProjectOrWorkflow");
        else
            updateWorkspaceParentProjectOrWorkflow(parentId, parentType, wspFile.getOrganizationId(), bdrcState);
        // Created on demand so the first save of a workspace gets a References list.
        SElement references = element.getChild("References");
        if (references == null) {
            references = new SElement("References");
            element.addContent(references);
        }
        for (BDRC_FileXMLReference ref : newFiles) {	 	
            File file = new File(ref.localFilePath);
            // Each file is looked up by name in the folder at its envoyPath under the workspace's
            // parent. If none is found, its XML attributes stay local and no Reference is added.
            BDRC_File envoyFile = findBDRC_FileWithName(org, wspFile.getOrganizationId(), wspFile.getParentId(), ref.envoyPath, file.getName(), bdrcState);
            if (envoyFile != null) {
                if (storeInCache)
                    EnvoyAPI.cacheFile(file, envoyFile);				 		
                String envoyRef = util.createEnvoyFileRefFromFile(envoyFile);
                ref.envoyRef = envoyRef;
                // Every element that referenced this local file gets the same cloud ref in the
                // attribute name recorded when it was collected.
                for (SElement element : ref.elements) {
                    if (AuthML.outputResponsesToConsole)
                        System.out.println("\nFJEnvoyPlugin.uploadFiles replacing " + ref.attribName + " original: " + element.getString(ref.attribName) + " new: " + envoyRef);
                    element.setString(ref.attribName, envoyRef);
                }
                SElement elem = new SElement("Reference");
                elem.setString("path", file.getAbsolutePath());
                elem.setString("uri", envoyRef);
                references.addContent(elem);
            } else {
                if (AuthML.outputResponsesToConsole)
                    System.out.println("\nFJEnvoyPlugin.uploadFiles did not findBDRC_FileWithName " + file.getName());	
            }
        }
        updateWorkspaceEnvoyRefs(newFiles, workspaceElement);
        return response;
    }

    /**
     * Brings the live objects in line with the rewritten XML. Samples are matched by their local
     * file ref, and imported derived parameters by exact file path. LayoutEditor Image urls that
     * end with the local path are set to the reference's envoyPath.
     */
    private void updateWorkspaceEnvoyRefs(List<BDRC_FileXMLReference> newFiles, SElement workspaceElement) {
        SElement lEditor = workspaceElement.getChild("LayoutEditor");
        List<SElement> imageElements = getAllChildElementsNamed("Image", lEditor, new ArrayList<>());
        WSSampleMgr mgr = workspace.getSampleMgr();
        for (BDRC_FileXMLReference ref : newFiles) {	
            try {
                FJFileRef r = FJFileRefFactory.make(ref.localFilePath);				
                Sample sample = mgr.findSample(r);
                if (sample != null)
                    sample.makeEnvoyReference(ref.envoyRef);
            } catch(IOException e) {
                e.printStackTrace();
            }
            for (SElement element : ref.elements) {
                if (FJServerUtility.elementMayHaveOutputFile(element.getName())) {
                    for (Sample samp : mgr.getSamples()) {
                        for (DerivedParameter dParm : samp.getDerivedParameters()) {
                            if (dParm.isImported()) {
                                ImportedParameter iParm = (ImportedParameter) dParm;
                                if (iParm.getFilePath().equals(ref.localFilePath))
                                    iParm.makeEnvoyReference(ref.envoyRef);												
                            }
                        }
                    }
                } else if ("Image".equals(element.getName())) {
                    for (SElement imageElement : imageElements) {
                        String imageUrl = imageElement.getString("url");
                        if (imageUrl.endsWith(ref.localFilePath))
                            imageElement.setString("url", ref.envoyPath);
                    }
                }
            }
        }	 	
    }

    /**
     * Walks the whole subtree depth-first, adding every element named "Image" to the accumulator
     * that is returned.
     */
    private List<SElement> getAllChildElementsNamed(String name, SElement element, List<SElement> elements) {
        if ("Image".equals(element.getName()))
            elements.add(element);
        for (SElement child : element.getChildren()) {
            getAllChildElementsNamed(name, child, elements);
        }
        return elements;
    }

    /**
     * Keys are the path with any "file:" prefix removed, values the cloud uri; a later duplicate
     * path overwrites an earlier one.
     */
    private Map<String, String> makeMap(SElement elem) {
        Map<String, String> result = new HashMap<String, String>();
        if (elem == null)
            return result;
        for (SElement e : elem.getChildren("Reference")) {
            String local = e.getString("path");
            if (local.startsWith("file:"))
                local = local.substring("file:".length());
            String uri = e.getString("uri");
            result.put(local, uri);
        }
        return result;
    }

    /**
     * Each Reference is entered twice: under its raw path and under a normalized form. The
     * normalized form drops "file:", applies the Windows prefix cleanup, adds a leading slash and
     * re-adds "file:". It is then resolved inside the plugin folder and kept as that file's URI
     * string if the file exists. Example: "file:data/a.fcs" becomes "file:/data/a.fcs", then the
     * plugin folder's data/a.fcs if present.
     */
    private Map<String, String> makeMap(SElement elem, String pluginFolder) {
        Map<String, String> result = new HashMap<String, String>();
        if (elem == null)
            return result;
        boolean isWindows = HomeEnv.isWindows();
        for (SElement e : elem.getChildren("Reference")) {
            String local = e.getString("path");
            String uri = e.getString("uri");
            result.put(local, uri);
            if (local.startsWith("file:"))
                local = local.substring("file:".length()); 
            if (isWindows)
                local = UriUtil.cleanupWindowsPrefix(local);	
            if (!local.startsWith("/"))
                local = "/" + local;
            local = "file:" + local;			
            URI localUri;
            try {
                localUri = new URI(local);
                File localFile = new File(localUri);
                localFile = new File(pluginFolder, localFile.getPath());
                if (localFile.exists())
                    local = localFile.toURI().toString();
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }
            result.put(local, uri);
        }
        return result;
    }

    public void endSession() {
     
    }

    public String getVersion() {
        return "1.2";		
    }

    /**
     * Looks up only the form with "file:" removed, matching the keys built by the one-argument
     * makeMap.
     */
    private String findEnvoyRef(String localFile, Map<String, String> map) {
        if (map == null)
            return null;
        if (localFile.startsWith("file:"))
            localFile = localFile.substring("file:".length());
        return map.get(localFile);
    }

    /**
     * Subtrees that FJServerUtility says hold no uri, output file or server are pruned. uri
     * elements target the workspace envoyPath, output-file elements target envoyPath joined with
     * their name, and Image elements use the name of their grandparent. Each element is handled
     * before its children.
     */
    private void updateUriReferencesToEnvoy(SElement elem,  Map<String, String> map, List<BDRC_FileXMLReference> newFiles, String envoyPath) throws EnvoyException {
        if (FJServerUtility.elementAndChildrenDoNotHaveUriOrOutputFileOrServer(elem.getName()))
            return;

        if (FJServerUtility.elementMayHaveUri(elem.getName())) {
            updateXMLElement(elem, "uri", envoyPath, map, newFiles);
        } else if (FJServerUtility.elementMayHaveOutputFile(elem.getName())) {
            String name = elem.hasAttribute("name") ? elem.getString("name") : null;
            name = EnvoyUtil.getEnvoyPath(envoyPath, name);				
            updateXMLElement(elem, "importFile", name, map, newFiles);
        } else if ("Image".equals(elem.getName())) {
            SElement parent = elem.getParentSElement();
            parent = parent == null ? null : parent.getParentSElement();
            String name = parent == null ? null : parent.hasAttribute("name") ? parent.getString("name") : null;
            name = EnvoyUtil.getEnvoyPath(envoyPath, name);				
            updateXMLElement(elem, "url", name, map, newFiles);
        }
        for (SElement e : elem.getChildren()) {
            updateUriReferencesToEnvoy(e, map, newFiles, envoyPath);
        }
    }

    /**
     * Tries the attribute value as is, then without "file:"; an unmatched value is left unchanged
     * and is not collected for upload.
     */
    private void updateXMLElement(SElement inElem, String attribName, Map<String, String> map) {
        String uri = inElem.getString(attribName);
        String envoyRef = map.get(uri);
        if (envoyRef == null) {
            if (uri.startsWith("file:")) {
                uri = uri.substring("file:".length());		
                envoyRef = map.get(uri);				
            }
        }		 
        if (envoyRef != null)
            inElem.setString(attribName, envoyRef);
    }

    /**
     * Returns the file's parent directory relative to the plugin folder, with forward slashes.
     * With plugin folder /p, /p/x/y/f.txt gives "x/y", /p/f.txt gives "", and a file outside /p
     * gives null.
     */
    private String getEnvoyRelativePath(Workspace workspace, File f)  {
        String pFolder = workspace.getPluginFolder();
        if (pFolder == null || pFolder.isEmpty())
            return null;
        String path = f.getParentFile().getAbsolutePath();
        // Requiring a separator after the prefix stops a sibling such as /p2 from counting as
        // inside /p.
        if (path.equals(pFolder) || path.startsWith(pFolder + File.separator)) {
            path = path.substring(pFolder.length());
            if (path.startsWith(File.separator))
                path = path.substring(1);
            return path.replaceAll(Matcher.quoteReplacement(File.separator), "/");	 				
        }
        return null;
    }

    private void updateXMLElement(SElement inElem, String attribName, String envoyPath, Map<String, String> map, List<BDRC_FileXMLReference> newFiles) {
        String uri = inElem.getString(attribName);
        if (uri.isEmpty() || uri.startsWith("envoyref://"))
            return;
        String envoyRef = findEnvoyRef(uri, map);
        if (envoyRef == null) {
            URI theURI;
            try {
                theURI = new URI(uri);
                File f = new File(theURI);
                String path = getEnvoyRelativePath(workspace, f);
                if (path != null) {				
                    SElement eFileElem = getBDRC_FileChild(element);
                    String rootPath = eFileElem == null ? "" : eFileElem.getString("envoyPath");							
                    path = EnvoyUtil.getEnvoyPath(rootPath, path);
                    envoyPath = path.replaceAll(Matcher.quoteReplacement(File.separator), "/");
                }
                // The absolute path becomes the key for de-duplication, so every element pointing
                // at one file shares one entry.
                uri = f.getAbsolutePath();
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }			
            BDRC_FileXMLReference existingXMLRef = null;
            for (BDRC_FileXMLReference existing : newFiles) {
              if (existing.localFilePath.equals(uri)) {
                  existingXMLRef = existing;
                  break;
              }
            }
            // An entry keeps the attribute name and target path of the first element that created
            // it.
            if (existingXMLRef == null) {
                existingXMLRef = new BDRC_FileXMLReference(attribName, uri, envoyPath);
                newFiles.add(existingXMLRef);
            }
            existingXMLRef.elements.add(inElem);	 		
        } else {
            inElem.setString(attribName, envoyRef);
        }
    }

    /**
     * Compares paths with any "file:" prefix removed on both sides and returns the uri of the
     * first match.
     */
    public String findEnvoyReference(String localFile) {
        if (element == null)
            return null;
        SElement refs = element.getChild("References");
        if (refs == null)
            return null; 
        if (localFile.startsWith("file:"))
            localFile = localFile.substring("file:".length());
        for (SElement elem : refs.getChildren()) {
            String path = elem.getString("path");
            if (path.startsWith("file:"))
                path = path.substring("file:".length());
            if (path.equals(localFile))
                return elem.getString("uri");
        }
        return null;
    }

    /**
     * Matches the uri exactly and returns the stored path as written, prefix included.
     */
    public String findLocalReference(String envoyRef) {
        if (element == null)
            return null;
        SElement refs = element.getChild("References");
        if (refs == null)
            return null;
        for (SElement elem : refs.getChildren()) {
            String uri = elem.getString("uri");
            if (uri.equals(envoyRef))
                return elem.getString("path");
        }
        return null;
    }

    /**
     * An existing Reference with the same uri gets its path replaced; otherwise a new pair is
     * appended.
     */
    public void updateLocalReference(String local, String envoy) {
        if (element == null)
            return;
        SElement refs = element.getChild("References");
        if (refs == null) {
            refs = new SElement("References");
            element.addContent(refs);
        }
        for (SElement ref : refs.getChildren()) {
            if (ref.getString("uri").equals(envoy)) {
                ref.setString("path", local);
                return;
            }
        }
        SElement ref = new SElement("Reference");
        ref.setString("path", local);
        ref.setString("uri", envoy);
        refs.addContent(ref);
    }

    /**
     * A null element removes the stored record. Otherwise it is added when absent, or its
     * attributes are copied onto the existing one. The map's pairs are then appended without
     * checking for duplicates.
     */
    public void updateEnvoyWorkspace(SElement envoyWspElement, Map<String, String> localToEnvoyMap) {

        SElement elem = getBDRC_FileChild(element);

        if (envoyWspElement != null) {
            if (elem == null)
                element.addContent(envoyWspElement);
            else
                elem.copyAttributes(envoyWspElement);
        } else if (elem != null)
            element.removeContent(elem);

        if (localToEnvoyMap == null || localToEnvoyMap.isEmpty())
            return;

        SElement refs = element.getChild("References");
        if (refs == null) {
            refs = new SElement("References");
            element.addContent(refs);
        }
        for (String local : localToEnvoyMap.keySet()) {
            SElement ref = new SElement("Reference");
            ref.setString("path", local);
            ref.setString("uri", localToEnvoyMap.get(local));
            refs.addContent(ref);
        }	
    }

    public String toString() {
        return element.toString();
    }

    /**
     * Follows the same traversal as the cloud pass but only substitutes mapped values and queues
     * nothing for upload.
     */
    private void updateACSReferencesToEnvoy(SElement elem,  Map<String, String> map) throws EnvoyException {
        if (FJServerUtility.elementAndChildrenDoNotHaveUriOrOutputFileOrServer(elem.getName()))
            return;
        if (FJServerUtility.elementMayHaveUri(elem.getName())) {
            this.updateXMLElement(elem, "uri", map);
        } else if (FJServerUtility.elementMayHaveOutputFile(elem.getName())) {
            this.updateXMLElement(elem, "importFile", map);
        }  else if ("Image".equals(elem.getName())) {
            this.updateXMLElement(elem, "url", map);
        }
        for (SElement e : elem.getChildren()) {
            this.updateACSReferencesToEnvoy(e, map);
        }
    }

    /**
     * Groups every XML element that references one local file, with the attribute to rewrite, the
     * target cloud folder, and envoyRef, which is filled in only after a successful upload.
     */
    private class BDRC_FileXMLReference {
        List<SElement> elements = new ArrayList<SElement>();
        String attribName;
        String localFilePath;
        String envoyPath;
        String envoyRef;

        public BDRC_FileXMLReference(String attrib, String localPath, String remotePath) {
            attribName = attrib;
            localFilePath = localPath;
            envoyPath = remotePath;
        }

        public String toString() {
            return "Ref:" + attribName + " -> " + localFilePath + " : " + envoyPath;
        }		
    }

    /**
     * Prefers a BDRC_File child and falls back to EnvoyFile, so records stored under either tag
     * are read.
     */
    private SElement getBDRC_FileChild(SElement elem) {
        SElement result = elem.getChild("BDRC_File");
        if (result == null) {
            result = elem.getChild("EnvoyFile");
        }
        return result;
    }
}
