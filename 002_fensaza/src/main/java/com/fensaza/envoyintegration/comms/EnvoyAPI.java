/*
 * Connects the desktop client to the FensaZa Portal and to Envoy servers over HTTPS, and turns
 * their JSON replies into EnvoyGroup trees, downloaded zip files and file contents. Each public
 * entry point first sets requestType and then calls sendHttpsPUT, which sends the request, reads
 * the reply according to that type, stores the result in fields and writes the exchange to the
 * request cache. A sync fills the static userDataJSON and userGroupsList, and the groups must also
 * be known to FEBState before any per-group call, because group URLs come from there. A
 * changesNeeded request fills groupDataJSON, which parseChangesNeededJSON and buildGroup then
 * combine with the sync data to link projects, studies, workflows, folders and files under one
 * group. Uploads go through EnvoyChunkedUploader, and .fcs contents are fetched by a separate GET.
 */
package com.fensaza.envoyintegration.comms;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyDownloader;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.browser.FEBState;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.fensaza.engine.auth.fjcloud.CloudResponseHandler;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.logging.ActionLoggerManager;
import com.treestar.lib.logging.SimpleLoggable;
import com.treestar.lib.prefs.HomeEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request leaves its result in instance fields (requestType, groupDataJSON,
 * downloadedZipFile, zipFileName), and the calling method reads them back after sendHttpsPUT
 * returns, so the requests on one instance share that state.
 */
public class EnvoyAPI implements EnvoyDownloader {

    /**
     * When true, parseChangesNeededJSON prints every parsed object through debugObjMap before the
     * group is built.
     */
    boolean debugObjectsMap = false;
    /**
     * When true, parseSyncForEnvoyURL takes its billing units from a JSON file on local disk
     * instead of from the sync reply.
     */
    boolean testWorldwideURLs = false;

    /**
     * Key names in the login request body built by submitLoginRequestToCloud; sendHttpsPUT masks
     * the value under PASSWORD_KEY before the request is written to the request cache.
     */
    private static final String USERNAME_KEY = "userEmail";// The partner's username: this will be housed in the FensaZa Portal DB.
    private static final String PASSWORD_KEY = "userPassword";// The partner's password: this will be housed in the FensaZa Portal DB.

    /* making a zip request: parameters */
    private static final String FILENAME = "filename"; //String: The name of the downloaded zip file here
    /**
     * Filled from the String array passed to submitDownloadRequestToEnvoy; downloadZipFile always
     * passes an array holding one file id.
     */
    private static final String OBJECT_IDS = "objectIds"; //JSONArray, a list of object ID's
    private static final String PARENT_FOLDER_ID = "parentFolderID"; //String: for renaming so 2 or more non-conflicting zips of a group can be cached
    /**
     * downloadZipFile always sends "zip" here.
     */
    private static final String ZIP_TYPE = "type"; //String: for permuting the zip file: fcs, fjws...., ask to be sure

    /* syncing user data: parameters */
    private static final String USERS = "users";
    /**
     * The sync request sends USERS, GROUPS, BILLING_UNITS and LICENSES as empty objects. From the
     * reply, GROUPS is read by parseSyncJSON and buildGroup, BILLING_UNITS by parseSyncForEnvoyURL
     * and USERS by getNameForUser.
     */
    private static final String GROUPS = "groups";
    private static final String BILLING_UNITS = "billingUnits"; // can use this to tell if Envoy is allowed
    private static final String LICENSES = "userProductLicenses";

    /**
     * Chooses the case of the switch in sendHttpsPUT that reads the reply, and its name becomes
     * the key of the request-cache entry. It must be set before sendHttpsPUT is called.
     */
    private RequestTypes requestType;

    /**
     * downloadFileContents and upload requests do not go through sendHttpsPUT, so the switch there
     * has no case for them.
     */
    private enum RequestTypes {

        login,
        sync,
        changesNeeded,
        download,
        downloadFileContents,
        upload;
    }

    /**
     * openLoginDialogIfNeeded replaces this with a new dialog each time it prompts.
     */
    private static EnvoyLoginDialog loginDialog;

    /**
     * Static, so every instance shares it. It holds the "result" object of the last successful
     * sync and stays null until one has been parsed. buildGroup and getNameForUser read it, so a
     * sync must come before them.
     */
    private static JSONObject userDataJSON;
    /**
     * Replaced only when a changesNeeded reply parses. If a request fails or its body does not
     * parse, this keeps the previous group's data.
     */
    private JSONObject groupDataJSON; // results of a getChangesNeeded request

    /**
     * parseSyncJSON replaces this list on every sync. getUserGroups returns it even when the sync
     * failed, so callers then get the previous list, or an empty one if no sync has succeeded.
     */
    private ArrayList<EnvoyGroup> userGroupsList = new ArrayList<>();
    /**
     * Keyed by each object's key inside the "objects" JSON. buildGroup looks parents up here by
     * getParentId, so a parent is found only when its key equals the parentId its children carry.
     */
    private HashMap<String, AbstractEnvoyObject> envoyObjectMap = new HashMap<>();

    /**
     * Last group returned by buildGroup; each build overwrites it.
     */
    private EnvoyGroup currentEnvoyGroup;
    /**
     * Set by doDownload once the whole reply is on disk. submitDownloadRequestToEnvoy clears it
     * first, so it is null after a failed download.
     */
    private File downloadedZipFile;
    /**
     * File name used under the user temp folder. It keeps this default until downloadZipFile
     * supplies a name.
     */
    private String zipFileName = "EnvoyZipFile";

    /**
     * Returns null, after telling the user unless the app is headless, when the cloud cannot be
     * reached. Otherwise it syncs and returns userGroupsList whether or not the sync succeeded.
     */
    public ArrayList<EnvoyGroup> getUserGroups() {
        if (!AuthML.canConnectToCloud()) {
            if (!ApplicationInfo.getApplication().isHeadless()) SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
            return null;
        }
        requestType = RequestTypes.sync;

        submitSyncRequestToEnvoy();

        return userGroupsList;
    }

    /*
     For one group, get the fullest current (including parents and children)
     incarnation of what the group knows about its objects
     */
    public EnvoyGroup updateGroup(String groupId) {
        // Unlike downloadZipFile, this returns null without prompting when no one is logged in.
        // The group id must be known to FEBState and present in the last sync's groups, or the
        // result is null.
        if (!AuthML.canConnectToCloud()) {
            if (!ApplicationInfo.getApplication().isHeadless()) SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
            return null;
        }
        if (!CloudAuthInfo.getInstance().isLoggedIn()) return null;

        requestType = RequestTypes.changesNeeded;
        boolean success = submitChangesNeededRequestToEnvoy(groupId);
        if (success) return parseChangesNeededJSON();
        return null;
    }

    /**
     * A null group gives null without any request being made.
     */
    public EnvoyGroup updateGroup(EnvoyGroup theGroup) {
        EnvoyGroup updatedEnvoyGroup = null;
        if (theGroup != null) {
            updatedEnvoyGroup = updateGroup(theGroup.getId());
        }
        return updatedEnvoyGroup;
    }

    /**
     * When no one is logged in, the login dialog opens, but the download is sent whether or not
     * the dialog ends in a login. The file's own name goes in the request body, while zipName
     * names the file saved locally.
     */
    public File downloadZipFile(EnvoyFile theEnvoyFile, String zipName) {
        if (!AuthML.canConnectToCloud()) {
            if (!ApplicationInfo.getApplication().isHeadless()) SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
            return null;
        }
        if (!CloudAuthInfo.getInstance().isLoggedIn()) {
            openLoginDialogIfNeeded();
        }
        requestType = RequestTypes.download;
        zipFileName = zipName;
        return submitDownloadRequestToEnvoy(theEnvoyFile.getGroupId(), theEnvoyFile.getTaskspaceId(), theEnvoyFile.getName(), new String[]{theEnvoyFile.getId()}, theEnvoyFile.getParentId(), "zip");
    }

    /**
     * Only names ending in ".fcs" are fetched, and the match is case-sensitive, so "a.FCS" returns
     * null. The result is the reply body with line breaks removed by brAsStr, or null if the
     * request failed.
     */
    public String downloadFCSFileInfo(EnvoyFile theEnvoyFile) {
        if (!AuthML.canConnectToCloud()) {
            if (!ApplicationInfo.getApplication().isHeadless()) SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
            return null;
        }

        if (theEnvoyFile.getName().endsWith(".fcs")) {
            requestType = RequestTypes.downloadFileContents;
            return submitDownloadFileContentsRequestToEnvoy(theEnvoyFile.getGroupId(), theEnvoyFile.getTaskspaceId(), theEnvoyFile.getId());
        }
        return null;

    }


    /**
     * The URL has the form <group Envoy
     * URL>/api/taskspace/v1/groups/<groupId>/taskspaces/<taskspaceId>/objects/<parentId>/fileUpload.
     * A null conflictAction becomes "rename". A group that FEBState does not know gives false
     * before anything is sent.
     */
    public boolean uploadFile(File file, String fileName, String conflictAction, String groupId, String taskspaceId, String parentId, String description) {
        if (!AuthML.canConnectToCloud()) {
            if (!ApplicationInfo.getApplication().isHeadless()) SDialogs.notify(AuthML.CANNOT_CONNECT_TO_CLOUD);
            return false;
        }
        requestType = RequestTypes.upload;

        EnvoyGroup group = FEBState.getInstance().getGroupById(groupId);
        if (group == null) return false;
        String groupBaseURL = group.getEnvoyUrl();

        String envoyAPIURL = groupBaseURL + "/api/taskspace/v1/groups/" + groupId + "/taskspaces/" + taskspaceId + "/objects/" + parentId + "/fileUpload";
        if (conflictAction == null) conflictAction = "rename";
        EnvoyChunkedUploader uploader = new EnvoyChunkedUploader(file, fileName, envoyAPIURL, conflictAction, description);
        return uploader.doUpload();
    }

    /**
     * In the else branch wasLoggedIn is always false, so when the dialog closes without being
     * canceled the method calls itself again. That call returns true if the login worked, or shows
     * a new dialog. For example, a wrong password and then a right one shows two dialogs and
     * returns true from the third call. Canceling any dialog returns false, and each retry adds a
     * stack frame.
     */
    public boolean openLoginDialogIfNeeded() {
        boolean success;
        boolean wasLoggedIn = false;
        CloudAuthInfo authInfo = CloudAuthInfo.getInstance();

        if (authInfo.isLoggedIn()) {
            wasLoggedIn = true;
            success = true;
        } else {
            requestType = RequestTypes.login;
            loginDialog = new EnvoyLoginDialog();
            authInfo.resetUserMessage();
            loginDialog.setVisible(true);
            // keep asking until the user logs in or cancels the dialog
            if (!wasLoggedIn && !loginDialog.getCanceled()) {
                success = openLoginDialogIfNeeded();
            } else
                success = !loginDialog.getCanceled();
        }

        return success;
    }

    /**
     * Stores the credentials in the shared CloudAuthInfo instance, where they stay after the call,
     * then sends the login request; the result is whether a valid JWT was obtained.
     */
    public boolean testLoginToEnvoy(String username, String password) {
        CloudAuthInfo userInfo = CloudAuthInfo.getInstance();
        userInfo.setUsername(username);
        userInfo.setPassword(password);
        return submitLoginRequestToCloud();
    }

    /**
     * Turns the JSON of upstream project and group objects into instances of the EnvoyGroup class.
     */
    private void parseSyncJSON(JSONObject theJSON) {

        // Kept for later calls, because buildGroup reads the group JSON and getNameForUser reads
        // the users from this object.
        userDataJSON = theJSON;
        String groupId;

        try {
            JSONObject userGroupsJSON = userDataJSON.getJSONObject(GROUPS);
            Iterator<String> itemIterator = userGroupsJSON.keys();
            // Each sync replaces the groups of the previous one.
            userGroupsList = new ArrayList<>();

            while (itemIterator.hasNext()) {
                groupId = itemIterator.next();
                EnvoyGroup group = new EnvoyGroup();
                group.setId(groupId);
                // A group entry without "name" throws a JSONException that ends the loop. The list
                // then holds only the groups read before it, and parseSyncForEnvoyURL is skipped.
                String groupName = userGroupsJSON.getJSONObject(groupId).getString("name");
                group.setName(groupName);
                // Default base URL for every group; parseSyncForEnvoyURL replaces it for groups
                // whose Envoy access entry has an apiUrl.
                group.setEnvoyUrl(AuthML.getEnvoyBaseURL());
                userGroupsList.add(group);
            }
            // Runs after the list is complete, because it finds groups in userGroupsList by id.
            parseSyncForEnvoyURL();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every billing unit's productAccess array. For each entry named "Envoy" that has
     * already started, it gives the groups listed in that entry the entry's apiUrl (when present)
     * and its start and end instants.
     */
    private void parseSyncForEnvoyURL() {
        try {
            JSONObject userBillingUnits = userDataJSON.getJSONObject(BILLING_UNITS);
            if (testWorldwideURLs) {
                System.out.println("using Envoy URLs from Group objects");
                String filename = "/home/devuser/Documents/envoyBrowserFiles/envoySync_withURL.json";
                String content = new String(Files.readAllBytes(Paths.get(filename)));
                JSONObject syncURLJSON = new JSONObject(content);
                userBillingUnits = syncURLJSON.getJSONObject(BILLING_UNITS);
            }

            Iterator<String> itemIterator = userBillingUnits.keys();
            String billingUnitKey;

            while (itemIterator.hasNext()) {
                billingUnitKey = itemIterator.next();
                JSONObject billingUnit = userBillingUnits.getJSONObject(billingUnitKey);
                JSONArray productAccess = billingUnit.getJSONArray("productAccess");

                for (int index = 0; index < productAccess.length(); index++) {
                    JSONObject productAccessObject = productAccess.getJSONObject(index);
                    String productName = productAccessObject.getString("name");
                    // Exact, case-sensitive match; entries for other products are ignored.
                    if (productName.equals("Envoy")) {
                        String productStartDate = productAccessObject.getString("startDate");
                        String productEndDate = productAccessObject.getString("endDate");
                        // Instant.parse accepts only ISO-8601 instants in UTC, such as text ending
                        // in "Z". Other text throws DateTimeParseException, which is neither of
                        // the two exceptions caught below, so it leaves the method.
                        Instant startTime = Instant.parse(productStartDate);
                        Instant endTime = Instant.parse(productEndDate);

                        // ISSUE: What should happen here if current date is not between startDate and endDate?
                        Instant nowTime = Instant.now();
                        // isAfter is strict, so an entry whose start equals the current instant is
                        // skipped too. The end date is not compared here; it is only stored on the
                        // group.
                        if (!nowTime.isAfter(startTime)) continue; // skip if the Envoy product access has not started yet

                        String group_Envoy_Endpoint = null;
                        // apiUrl is optional. Groups in an entry without it keep the default URL
                        // set in parseSyncJSON but still get the dates.
                        if (productAccessObject.has("apiUrl")) {
                            group_Envoy_Endpoint = productAccessObject.getString("apiUrl");
                        }
                        JSONArray groupsJSONPerProduct = productAccessObject.getJSONArray("groups");
                        // Each listed id is compared with every group. If two Envoy entries list
                        // the same group, the values from the entry processed last remain.
                        for (int i = 0; i < groupsJSONPerProduct.length(); i++) {
                            String groupID = groupsJSONPerProduct.getString(i);
                            for (EnvoyGroup group : userGroupsList) {
                                if (group.getId().equals(groupID)) {
                                    if (productAccessObject.has("apiUrl")) {
                                        group.setEnvoyUrl(group_Envoy_Endpoint);
                                    }
                                    group.setEndDate(endTime);
                                    group.setStartDate(startTime);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (AuthML.DEBUG_SYNC_REQUEST) {
            System.out.println("userGroupsList is populated");
        }
    }


    /**
     * Sends a changesNeeded request for the group, then scans every taskspace, not only project
     * spaces, for a non-deleted file with this id. If several match, the last one scanned wins.
     * Returns null when the request fails or nothing matches.
     */
    public EnvoyFile findFile(String groupId, String fileId) {
        // This method retrieves a file from Envoy
        requestType = RequestTypes.changesNeeded;

        EnvoyFile file = null;
        boolean success = submitChangesNeededRequestToEnvoy(groupId);
        if (!success) return null;

        try {
            JSONObject groupDataObject;
            // The changesNeeded result is keyed by group id, then by taskspace.
            groupDataObject = groupDataJSON.getJSONObject(groupId);
            Iterator<String> taskspaceIterator = groupDataObject.keys();

            // Pass through all taskspaces of the group and look at each of their objects.
            while (taskspaceIterator.hasNext()) {

                String taskspaceName = taskspaceIterator.next();
                // A taskspace without "objects" throws a JSONException that ends the scan, and the
                // method returns whatever match was found before it.
                JSONObject objectsJSON = groupDataObject.getJSONObject(taskspaceName).getJSONObject("objects");
                Iterator<String> objectIterator = objectsJSON.keys();

                while (objectIterator.hasNext()) {
                    String objectName = objectIterator.next();
                    JSONObject objectJSON = objectsJSON.getJSONObject(objectName);

                    // only non-deleted files are considered
                    String type = objectJSON.getString("type");
                    if (type.equals("file")) {
                        // A missing "deleted" flag counts as not deleted.
                        if (objectJSON.has("deleted") && objectJSON.getBoolean("deleted")) continue;
                        String objectId = objectJSON.getString("id");
                        if (objectId.equals(fileId)) {
                            file = new EnvoyFile(objectJSON, groupId, taskspaceName);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Matches a non-deleted file by exact parent id and exact name across all taskspaces of the
     * group. As in the other overload, the last match scanned wins and null means a failed request
     * or no match.
     */
    public EnvoyFile findFile(String groupId, String fileName, String folderId) {
        // This method retrieves a file from Envoy
        requestType = RequestTypes.changesNeeded;

        EnvoyFile file = null;
        boolean success = submitChangesNeededRequestToEnvoy(groupId);
        if (!success) return null;

        try {
            JSONObject groupDataObject;
            groupDataObject = groupDataJSON.getJSONObject(groupId);
            Iterator<String> taskspaceIterator = groupDataObject.keys();

            // Pass through all taskspaces of the group and look at each of their objects.
            while (taskspaceIterator.hasNext()) {

                String taskspaceName = taskspaceIterator.next();
                JSONObject objectsJSON = groupDataObject.getJSONObject(taskspaceName).getJSONObject("objects");
                Iterator<String> objectIterator = objectsJSON.keys();

                while (objectIterator.hasNext()) {
                    String objectName = objectIterator.next();
                    JSONObject objectJSON = objectsJSON.getJSONObject(objectName);

                    // only non-deleted files are considered
                    String type = objectJSON.getString("type");
                    if (type.equals("file")) {
                        if (objectJSON.has("deleted") && objectJSON.getBoolean("deleted")) continue;

                        // "parentId" is read without a has check, so a file lacking it throws and
                        // ends the scan early.
                        String parent = objectJSON.getString("parentId");
                        if (parent.equals(folderId)) {
                            // we found the parent folder
                            String childName = objectJSON.getString("name");
                            if (childName.equals(fileName)) {
                                // we found the child
                                file = new EnvoyFile(objectJSON, groupId, taskspaceName);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return file;
    }

    /*
     RESPONSE FORMAT SHOULD CONTAIN
     200; "result" AND
     200; "status_id"
     */
    public boolean submitLoginRequestToCloud() {

        // Sets the type so that sendHttpsPUT reads a JWT from the reply and counts the request as
        // successful only if that JWT leaves the user logged in.
        requestType = RequestTypes.login;
        CloudAuthInfo loginInfo = CloudAuthInfo.getInstance();
        String loginURLString = AuthML.getLoginURLString();

        JSONObject JSONBodyObject = new JSONObject();
        try {
            JSONBodyObject.put(USERNAME_KEY, loginInfo.getUsername());
            JSONBodyObject.put(PASSWORD_KEY, loginInfo.getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String bodyStr = JSONBodyObject.toString();

        if (AuthML.DEBUG_HEARTBEAT_VERBOSE) System.out.println("\n>>>>> EnvoyAPI.sendLoginRequest() is sending a login request  to " + loginURLString + "\n");
        if (AuthML.DEBUG_HEARTBEAT_LIGHT) System.out.println("\n##### requesting jwt from cloud");

        boolean success = sendHttpsPUT(loginURLString, bodyStr);
        if (success) {
            // The username is saved and the two auth events are logged only after a successful
            // login.
            CloudAuthInfo.getInstance().saveUsername();
            ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("envoyAuth", "true", ""));
            ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("envoyUUID", loginInfo.getUserUUID(), ""));
        }
        return success;
    }

    /**
     * Used for login; the three-argument form is called here with validateJWT set to false.
     */
    private boolean sendHttpsPUT(String urlString, String bodyStr) {
        return sendHttpsPUT(urlString, bodyStr, false);
    }

    /******* RENAME "sendHttpsPUT" to "sendHttpsRequest", ALLOW THAT METHOD TO CHOOSE GET, PUT OR POST ********/

    /**
     * Sends a PUT request to the FensaZa Portal server (the cloud).
     *
     * @param urlString The URL of the target server
     * @param bodyStr   A JSON literal already parsed into a string (the thing that goes into the request payload)
     * @return True if the request returns a 200 or any OK response code from the server.
     */
    private boolean sendHttpsPUT(String urlString, String bodyStr, boolean validateJWT) {

        // The handler's verdict on the response sets success first. For login it is then replaced
        // by isLoggedIn, while for other types a body that fails to parse leaves it unchanged. The
        // request cache is written only when success is true at that point.
        HttpsURLConnection urlConnection;
        CloudResponseHandler cloudResponseHandler;

        OutputStreamWriter streamWriter;
        boolean success = false;

        CloudAuthInfo authInfo = CloudAuthInfo.getInstance();

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) UriUtil.getConnection(url);
            // Attached only when a JWT exists, so a first login request goes out without an
            // Authorization header.
            if (authInfo.getJWT() != null) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + authInfo.getJWT());
            }
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestMethod("PUT");
            // Five-second limit on opening the connection.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            // OutputStreamWriter without a charset uses the platform default encoding for the
            // body.
            streamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            streamWriter.write(bodyStr);
            streamWriter.flush();
            streamWriter.close();

            // The handler judges the response before the body is read, so each case below reads a
            // reply already judged successful.
            cloudResponseHandler = new EnvoyResponseHandler(authInfo);
            success = cloudResponseHandler.handleNetworkResponse(urlConnection);


            if (success) {
                // Starts empty, so the download case, which parses nothing, caches an empty
                // response object.
                JSONObject resultObject = new JSONObject();
                switch (requestType) {

                    // Expects {"result": {"jwt": ...}}. A JWT that fails jwtIsValid triggers a
                    // logout and a user message, so isLoggedIn then makes success false.
                    case login:
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String responseFromServer = brAsStr(reader);
                        reader.close();
                        try {
                            resultObject = new JSONObject(responseFromServer);
                            JSONObject loginResult = resultObject.getJSONObject("result");
                            authInfo.setJWT(loginResult.getString("jwt"));

                            if (!authInfo.jwtIsValid()) {
                                authInfo.appendToUserMessage("Could not authenticate. (Error 1026)");
                                authInfo.logout();
                            }

                            if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
                                System.out.println("***** Cloud has responded to a login request with this resultObject:\n\t" + loginResult);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        success = authInfo.isLoggedIn();
                        break;

                    // The reply's "result" object becomes the new sync data through parseSyncJSON.
                    case sync:
                        BufferedReader syncReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        responseFromServer = brAsStr(syncReader);
                        syncReader.close();

                        try {
                            resultObject = new JSONObject(responseFromServer);
                            JSONObject responseJSON = resultObject.getJSONObject("result");
                            parseSyncJSON(responseJSON);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Only stored here; parseChangesNeededJSON or the findFile methods read it
                    // after this call returns.
                    case changesNeeded:
                        BufferedReader changesNeededReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        responseFromServer = brAsStr(changesNeededReader);
                        changesNeededReader.close();
                        try {
                            resultObject = new JSONObject(responseFromServer);
                            groupDataJSON = resultObject.getJSONObject("result");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    // The body is the raw zip, so it goes straight to disk instead of through
                    // brAsStr.
                    case download:
                        doDownload(urlConnection);
                        break;
                }
                // not for debug or testing: add the request and response to the request cache here
                try {
                    // The request body is parsed again so that, for a login, the password can be
                    // masked in the cached copy. Each entry has the form {requestType: {jwt,
                    // request, response}}.
                    JSONObject requestJSON = new JSONObject(bodyStr);
                    if (requestType == RequestTypes.login) {
                        requestJSON.put(PASSWORD_KEY, "***REDACTED***");
                    }
                    String jwt = CloudAuthInfo.getInstance().getJWT();
                    JSONObject writeJSON = new JSONObject();
                    writeJSON.put("jwt", jwt);
                    writeJSON.put("request", requestJSON);
                    writeJSON.put("response", resultObject);
                    CloudAuthInfo.getInstance().writeToRequestCache(new JSONObject().put(requestType.name(), writeJSON));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            urlConnection.disconnect();

        } catch (SSLHandshakeException e) {
            authInfo.appendToUserMessage("The FensaZa Portal server is not responding properly to HTTPS requests.");
            e.printStackTrace(); // Here: the most damning situation: https is not working as expected
        } catch (UnknownHostException e) {
            authInfo.appendToUserMessage("The URL for the FensaZa Portal server is no longer valid (Unknown Host).");
        } catch (IOException e) {
            System.out.println("IOException caught in EnvoyAPI.sendHttpsPUT(): ");
            e.printStackTrace();
        }
        return success;
    }

    /**
     * requestType is not set here, so the reply is read under whichever type was set last; it is
     * parsed as a sync only if the last request was a sync.
     */
    public boolean testSync() {
        return submitSyncRequestToEnvoy();
    }

    /**
     * Needs the user UUID that a login stores, and returns false without sending when it is null.
     * The URL is the sync URL with the UUID appended. The body names the four sections requested,
     * each as an empty object.
     */
    private boolean submitSyncRequestToEnvoy() {

        String requestURLString;

        String uuidString = CloudAuthInfo.getInstance().getUserUUID();
        if (uuidString == null) return false;

        String syncURLString = AuthML.getCloudSyncURLString();
        requestURLString = syncURLString + uuidString;

        JSONObject JSONBodyObject = new JSONObject();
        try {
            JSONObject usersJSON = new JSONObject();
            JSONObject groupsJSON = new JSONObject();
            JSONObject billingUnitsJSON = new JSONObject();
            JSONObject userProductLicensesJSON = new JSONObject();
            JSONBodyObject.put(USERS, usersJSON);
            JSONBodyObject.put(GROUPS, groupsJSON);
            JSONBodyObject.put(BILLING_UNITS, billingUnitsJSON);
            JSONBodyObject.put(LICENSES, userProductLicensesJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String bodyStr = JSONBodyObject.toString();

        if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
            System.out.println("\n>>>>> EnvoyAPI.submitSyncRequestToEnvoy() is sending this request  to " + requestURLString + "\n\t" + bodyStr + "\n");
        if (AuthML.DEBUG_HEARTBEAT_LIGHT) System.out.println("\n##### requesting user sync from cloud");

        boolean success = sendHttpsPUT(requestURLString, bodyStr, true);
        
        if (AuthML.DEBUG_SYNC_REQUEST) {
            // userDataJSON is static, so after a failed sync this prints the data of an earlier
            // sync, or the null message.
            System.out.println("Sync request to Envoy has returned this JSON:\n" + prettyprintJson(userDataJSON));
        }

        return success;
    }

    /**
     * Like testSync, this does not set requestType, so the reply is read under the type set last.
     */
    public boolean testChangesNeeded(String groupID) {
        return submitChangesNeededRequestToEnvoy(groupID);
    }

    /**
     * The group must be known to FEBState, which supplies its Envoy base URL. The body has the
     * form {"inventory": {groupID: {}}}, which asks about exactly one group;
     * parseChangesNeededJSON relies on that when it reads only the first key.
     */
    private boolean submitChangesNeededRequestToEnvoy(String groupID) {

        EnvoyGroup group = FEBState.getInstance().getGroupById(groupID);
        if (group == null) return false;

        String requestURLString = group.getEnvoyUrl() + "/api/taskspace/v1/changesneeded";
        JSONObject JSONBodyObject = new JSONObject();
        try {
            JSONObject innermostJSONObject = new JSONObject();
            JSONObject inventoryJSONObject = new JSONObject();
            inventoryJSONObject.put(groupID, innermostJSONObject);
            JSONBodyObject.put("inventory", inventoryJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean success = sendHttpsPUT(requestURLString, JSONBodyObject.toString(), true);

        if (AuthML.DEBUG_CHANGESNEEDED_REQUEST) {
            System.out.println("***** changesNeeded request to Envoy has returned this JSON:\n" + prettyprintJson(groupDataJSON));
        }

        return success;
    }

    /**
     * For example, group G and taskspace T give <group Envoy
     * URL>/api/taskspace/v1/groups/G/taskspaces/T/download, with a body of filename, objectIds,
     * parentFolderID and type. The zip is saved under zipFileName, not under the filename sent.
     */
    private File submitDownloadRequestToEnvoy(String groupId, String taskspaceId, String filename, String[] filesToDownload, String parentFolderId, String zipType) {

        EnvoyGroup group = FEBState.getInstance().getGroupById(groupId);
        if (group == null) return null;
        String groupBaseURL = group.getEnvoyUrl();

        String requestURLString = groupBaseURL + "/api/taskspace/v1/"+ "groups/" + groupId + "/taskspaces/" + taskspaceId + "/download";
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put(FILENAME, filename);
            bodyObject.put(OBJECT_IDS, new JSONArray(filesToDownload));
            bodyObject.put(PARENT_FOLDER_ID, parentFolderId);
            bodyObject.put(ZIP_TYPE, zipType);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String bodyStr = bodyObject.toString();
        if (AuthML.DEBUG_HEARTBEAT_VERBOSE)
            System.out.println("\n>>>>> EnvoyAPI.submitDownloadRequestToEnvoy() is sending this request  to " + requestURLString + "\n\t" + bodyStr + "\n");
        if (AuthML.DEBUG_HEARTBEAT_LIGHT) System.out.println("\n##### requesting download from cloud");
        // The request's success flag is not used. The returned file is the one doDownload records
        // during this call when the response succeeded, else null.
        downloadedZipFile = null;
        sendHttpsPUT(requestURLString, bodyStr, true);

        //TODO: bullet proof this against download failure robustly (checked against the HTTPS return code)

        return downloadedZipFile;
    }

    /**
     * Issues a GET with the same headers and timeout as sendHttpsPUT but sends no body. It returns
     * the reply text with its line breaks removed by brAsStr, or null on any failure. This path
     * writes nothing to the request cache.
     */
    private String submitDownloadFileContentsRequestToEnvoy(String groupId, String taskspaceId, String objectId) {

        EnvoyGroup group = FEBState.getInstance().getGroupById(groupId);
        if (group == null) return null;
        String groupBaseURL = group.getEnvoyUrl();

        String requestURLString = groupBaseURL + "/api/taskspace/v1/"+ "groups/" + groupId + "/taskspaces/" + taskspaceId + "/objects/"+objectId+"/contents";

        HttpsURLConnection urlConnection;
        CloudResponseHandler cloudResponseHandler;
        String fileContents = null;


        CloudAuthInfo authInfo = CloudAuthInfo.getInstance();

        try {
            URL url = new URL(requestURLString);
            urlConnection = (HttpsURLConnection) UriUtil.getConnection(url);
            if (authInfo.getJWT() != null) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + authInfo.getJWT());
            }
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            cloudResponseHandler = new EnvoyResponseHandler(authInfo);
            boolean success = cloudResponseHandler.handleNetworkResponse(urlConnection);

            if (success) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                fileContents = brAsStr(reader);
                reader.close();
            }

            urlConnection.disconnect();

        } catch (SSLHandshakeException e) {
            authInfo.appendToUserMessage("The FensaZa Portal server is not responding properly to HTTPS requests.");
            e.printStackTrace(); // Here: the most damning situation: https is not working as expected
        } catch (UnknownHostException e) {
            authInfo.appendToUserMessage("The URL for the FensaZa Portal server is no longer valid (Unknown Host).");
        } catch (IOException e) {
            System.out.println("IOException caught in EnvoyAPI.sendHttpsPUT(): ");
            e.printStackTrace();
        }


        return fileContents;
    }

    /**
     * Turns the JSON of upstream project and group objects into instances of the EnvoyProject class,
     * and adds these project objects to the local mirror.
     *
     * @return The group that was updated upstream
     */
    private EnvoyGroup parseChangesNeededJSON() {
        // Stays "" when parsing fails before the id is read; buildGroup then finds no such group
        // and returns null.
        String groupId = "";

        try {
            if (groupDataJSON == null || groupDataJSON.names() == null) return null;
            // Only the first key of the result is read. submitChangesNeededRequestToEnvoy asks
            // about exactly one group, so that key is the group id passed on to buildGroup.
            groupId = groupDataJSON.names().getString(0);
            // get throws rather than returning null for a missing key, but the key comes from
            // names(), so it exists.
            JSONObject topLevelObject = (JSONObject) groupDataJSON.get(groupId);
            String taskspaceName = "";
            String objectName;

            if (topLevelObject != null) {
                // The map is rebuilt for each parse, so objects from a previously parsed group do
                // not leak into this one.
                envoyObjectMap = new HashMap<>();
                Iterator<String> taskspaceIterator = topLevelObject.keys();

                while (taskspaceIterator.hasNext()) {  //There should be only one projectSpace
                    taskspaceName = taskspaceIterator.next();
                    // Only taskspaces of type "projectSpace" are read, unlike the findFile scans.
                    // A taskspace without "type" throws and ends parsing, and the group is still
                    // built from the objects already mapped.
                    if (topLevelObject.getJSONObject(taskspaceName).getString("type").equals("projectSpace")) {
                        String taskspaceId = topLevelObject.getJSONObject(taskspaceName).getString("id");
                        JSONObject objectsJSON = topLevelObject.getJSONObject(taskspaceName).getJSONObject("objects");
                        Iterator<String> objectIterator = objectsJSON.keys();

                        while (objectIterator.hasNext()) {
                            objectName = objectIterator.next();
                            JSONObject objectJSON = objectsJSON.getJSONObject(objectName);

                            // Here, as in the findFile methods, "deleted" is optional and a missing
                            // flag counts as not deleted.
                            if (objectJSON.has("deleted")) {
                                if (objectJSON.getBoolean("deleted")) continue;
                            }
                            // Objects of any other type are left out of the map, so their children
                            // later report a missing parent.
                            switch (objectJSON.getString("type")) {
                                case "project":
                                    envoyObjectMap.put(objectName, new EnvoyProject(objectJSON, groupId, taskspaceId));
                                    break;
                                case "study":
                                    envoyObjectMap.put(objectName, new EnvoyStudy(objectJSON, groupId, taskspaceId));
                                    break;
                                case "workflow":
                                    envoyObjectMap.put(objectName, new EnvoyWorkflow(objectJSON, groupId, taskspaceId));
                                    break;
                                case "folder":
                                    envoyObjectMap.put(objectName, new EnvoyFolder(objectJSON, groupId, taskspaceId));
                                    break;
                                case "file":
                                    envoyObjectMap.put(objectName, new EnvoyFile(objectJSON, groupId, taskspaceId));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (debugObjectsMap) debugObjMap();
        // Runs even after a JSONException, so a partly parsed map still produces a partly linked
        // group.
        return buildGroup(groupId);
    }

    /**
     * Builds one EnvoyGroup object based on its id.
     * The group is built by associating each of its child objects with their own parents.
     */
    private EnvoyGroup buildGroup(String groupId) {
        // Needs the group's entry in the last sync's data. If no sync has run, or the group is not
        // in it, the result is null or an exception.
        try {
            JSONObject groupJSON = userDataJSON.getJSONObject(GROUPS).getJSONObject(groupId);
            currentEnvoyGroup = new EnvoyGroup(groupJSON);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Go through the local object map and link each object with its parent.
        for (Map.Entry<String, AbstractEnvoyObject> mapElement : envoyObjectMap.entrySet()) {
            // Associate each bit of EnvoyObject data with a group by using the parent string.
            String parentId = mapElement.getValue().getParentId();
            // Null when the parent was deleted, has an unknown type, sits outside a project space
            // or belongs to no object at all.
            AbstractEnvoyObject parent = envoyObjectMap.get(parentId);

            // Projects hang directly on the group and every other object hangs on its parent
            // object. Each link is made for a pair of objects, so the unordered HashMap iteration
            // gives the same tree every time.
            if (mapElement.getValue().getType().equals("project")) {
                currentEnvoyGroup.addProject((EnvoyProject) mapElement.getValue());
                mapElement.getValue().addParent(currentEnvoyGroup);

            } else {
                if (parent != null) {
                    parent.addChild(mapElement.getValue());
                    mapElement.getValue().addParent(parent);
                } else
                    System.out.println("EnvoyAPI.buildGroup detected missing parentId: " + parentId);
            }
        }

        return currentEnvoyGroup;
    }


    /**
     * The path is the temp folder and the name joined by plain concatenation, so a folder "T/" and
     * name "x.zip" give "T/x.zip". An existing file there is overwritten. Both streams close when
     * the copy ends, and an IOException leaves downloadedZipFile unset and goes up to
     * sendHttpsPUT's catch.
     */
    private void doDownload(HttpsURLConnection conn) throws IOException {
        InputStream inputStream = conn.getInputStream();
        String saveFilePath = HomeEnv.getInstance().getUserTempFolder() + zipFileName;
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {

            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }


        // Set only after the copy has finished, so a non-null value means the whole reply was
        // written.
        downloadedZipFile = new File(saveFilePath);

    }

// -------------------------------------------------------- DEBUG AND TESTING ------------------------------------------------

    public static String prettyprintJson(JSONObject theJSONObject) {

        // Jackson readValue, then use a pretty-printing writer on the result
        String prettyJSON;
        // Converts the org.json text to a Jackson tree and writes it back with tab indentation and
        // line feeds. A null input or a failed conversion returns a message string instead of
        // JSON.
        ObjectMapper mapper = new ObjectMapper();
        DefaultIndenter indenter = new DefaultIndenter("\t", DefaultIndenter.SYS_LF);
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);
        if (theJSONObject == null) return "The JSONObject was null";

        try {
            Object jsonObject = mapper.readValue(theJSONObject.toString(), Object.class);
            prettyJSON = mapper.writer(printer).writeValueAsString(jsonObject);
        } catch (IOException e) {
            e.printStackTrace();
            return "An error was encountered while prettyprint formatting the JSONObject";
        }

        return prettyJSON;
    }

    /**
     * readLine strips line terminators, so "a\nb" becomes "ab". JSON replies are unaffected,
     * because raw line breaks in JSON can only be whitespace between tokens. On an IOException it
     * returns the text read so far.
     */
    protected String brAsStr(BufferedReader brIn) {
        String line;
        String outStr = "";
        try {
            while ((line = brIn.readLine()) != null) {
                outStr += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outStr;
    }

    /**
     * Prints name, type and id of each mapped object; called only when debugObjectsMap is true.
     */
    private void debugObjMap() {
        for (Map.Entry<String, AbstractEnvoyObject> mapElement : envoyObjectMap.entrySet()) {
            AbstractEnvoyObject obj = mapElement.getValue();
            System.out.println("EnvoyObject in map: " + obj.getName() + ", " + obj.getType() + ", " + obj.getId());
        }
    }

    /**
     * Looks up a user id among the users of the last sync and returns "firstname lastname", such
     * as "Ann Lee". It returns "" when the id is absent or when an entry lacks either name field.
     */
    public String getNameForUser(String userIdKey) {

        String firstName;
        String lastName;
        String fullName = "";

        try {
            JSONObject userJSON = userDataJSON.getJSONObject(EnvoyAPI.USERS);
            Iterator<String> userIterator = userJSON.keys();
            // each entry in userJSON

            while (userIterator.hasNext()) {
                String userId = userIterator.next();// because userIds are the objects
                if (userIdKey.equals(userId)) {
                    JSONObject userEntry = userJSON.getJSONObject(userId);
                    firstName = userEntry.getString("firstname");
                    lastName = userEntry.getString("lastname");
                    fullName = firstName + " " + lastName;
                    break;
                }
            }

        } catch (JSONException e) {
            fullName = "";
            e.printStackTrace();
        }

        return fullName;
    }

    /**
     * Passes straight through to the cache that sendHttpsPUT writes each successful request to.
     */
    public String getCachedEnvoyRequests() {
        return CloudAuthInfo.getInstance().getCachedEnvoyRequests();
    }

}
