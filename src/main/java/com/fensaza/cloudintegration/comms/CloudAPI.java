package com.fensaza.cloudintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.comms.EnvoyLoginDialog;
import com.treestar.fensaza.engine.AbstractEngine;
import com.treestar.fensaza.engine.EngineInterface;
import com.treestar.fensaza.engine.EngineManager;
import com.treestar.fensaza.engine.Query;
import com.treestar.fensaza.engine.SimpleQueryCallback;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.parsing.ParseUtil;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAPI {

	// Private variables
	private final EngineInterface engine;
	private CloudAuthInfo authInfo;
	private FJDialog loginDialog;

	private final String USERNAME_KEY = "userEmail";
    private final String PASSWORD_KEY = "userPassword";
    private final String AUTH_TOKEN_KEY = "token";
    private final String SIGNATURE_KEY = "signature";
    private final String ACCEPT_EULA_KEY = "acceptEula";
    private final String PRODUCT_NAME_KEY = "productName";
    private final String PRODUCT_VERSION_KEY = "productVersion";

    // Used for the Envoy sync request
    private final String USERS = "users";
    private final String GROUPS = "groups";
    private final String BILLING_UNITS = "billingUnits";
    private final String LICENSES = "userProductLicenses";

    // Used for the Envoy download request
    private static final String FILENAME = "filename";
    private static final String OBJECT_IDS = "objectIds";
    private static final String PARENT_FOLDER_ID = "parentFolderID";
    private static final String ZIP_TYPE = "type";

	/**********************************************************/
	/*****************   Class Constructor   ******************/
	/**********************************************************/

	public CloudAPI(EngineInterface engine, CloudAuthInfo authInfo) {
		this.engine = engine;
		this.authInfo = authInfo;
	}

	/***********************************************************/
	/*****************   Methods from UI   *********************/
	/***********************************************************/

	public void openLoginDialog(){
	}

	// The EnvoyLoginDialog is opened so the user can enter their username/password and log into Envoy
	public void openEnvoyLoginDialog(){

		loginDialog = new EnvoyLoginDialog();
		authInfo.resetUserMessage();
		loginDialog.setVisible(true);
	}

	// Keeps authorized set to false and demo mode set to true
	public void useDemoMode() {
		authInfo.setAuthorized( false );
		authInfo.setDemoMode( true );
	}

	/*********************************************************/
	/*****************   Getters/Setters   *******************/
	/*********************************************************/

	public EngineInterface getEngine() {
		return engine;
	}

	public boolean getIsAuthenticated() {
        return authInfo.isAuthorized();
    }

	public CloudAuthInfo getAuthInfo() {
		return authInfo;
	}

	/****************************************************************/
	/*****************   FJ Cloud Server Methods   ******************/
	/****************************************************************/

	// Sends username/password to the FJ cloud
	public boolean submitLoginRequestToCloud() {

		String urlStr = AuthML.getLoginURLString();

		JSONObject items = new JSONObject();

		try {

			items.put(USERNAME_KEY, authInfo.getUsername());
        	items.put(PASSWORD_KEY, authInfo.getPassword());

		} catch (JSONException je) {
			je.printStackTrace();
		}

		boolean success = sendHttpsPUT(urlStr, items.toString());

		if (success) {
			// Save the username for future logins.
			authInfo.saveUsername();
		}

		return success;
	}

	// Sends the FJFuzzyID/KeyID pair up to the FJ cloud for heartbeat checks and verifies the returned token and signature
	public boolean doHeartbeat() {

		JSONObject cloudTokenSigPair;

		boolean wasAuthorized = authInfo.isAuthorized();

		boolean online = canConnectToCloud();

		if( online ){ // Online check

			// if the submit api call failed
			if (!submitAuthTokenRequestToCloud(queryEngineForFuzzyIdJSON())) {
				cloudTokenSigPair = null; // clear temp
				authInfo.logout();
				return false;
			}

			// Get cloud returned token and signature
			cloudTokenSigPair = authInfo.getCloudAuthToken();

		} else { // offline case

			// Use what was last stored on disk from the last heartbeat
			String offlineAuthToken = readOfflineAuthFile();

			try {
				cloudTokenSigPair = new JSONObject(offlineAuthToken);

				// done purely for enforcement of not null
				if(cloudTokenSigPair != null){
					authInfo.setCloudAuthToken(cloudTokenSigPair);
				}
			} catch (JSONException je) {
				cloudTokenSigPair = null; // clear temp
				authInfo.logout(AuthML.OFFLINE_AUTH_TOKEN_NOT_FOUND);

				return false;
			}
		}


		// Look at returned authtoken and signature and ensure engine verification.
		boolean authCheck = queryEngineForAuthTokenVerification(cloudTokenSigPair);

		// Signature was invalid or null, either way we cant trust what the engine returned
		if (!authInfo.isHeartbeatSignatureVerified()) {
			authInfo.appendToUserMessage(AuthML.INVALID_AUTHORIZATION_TOKEN_MESSAGE);
			authInfo.logout();
			return false;
		}

		if (authCheck) {
			if (online) // if the cloud was online write the returned token
			{
				writeOfflineAuthFile(cloudTokenSigPair.toString());
			}

		} else {

			// The API was invalid & the license was not valid
			// we are specifically handling this case for Trial licenses that have expired, don't want
			// it to say there is a server connection problem
			if (!authInfo.isLicenseValid()) {

				deleteOfflineAuthFileIfExists();

				if (!wasAuthorized) {
					// Probably a lapsed trial scenario
					authInfo.appendToUserMessage(AuthML.getInvalidLicenseMessage());
					authInfo.logout();
					System.out.println("FJCloudLicenseChecker.checkFJCloud() was unable to authorize the user ");
					return false;
				}
				else {
					authInfo.setSessionExpired(true);
				}
			}
		}

		return authCheck;
	}

	/**
	 * Generates an SElement with the id used for the heart beat check.
	 */
	private SElement queryEngineForFuzzyId() {

		final SimpleQueryCallback sqc = new SimpleQueryCallback();

		SElement query = new SElement("FCML");

		query.setDouble("version", AbstractEngine.getFcmlVersion());
		SElement sessionElement = new SElement("Session");
		query.addContent(sessionElement);
		sessionElement.setString("auth", "cloud");
		sessionElement.setString("command", "encryptFuzzyId");

		final Query q = new Query(query, sqc);
		q.setNoCaching();
		q.executeQuery(engine);
		return sqc.getResultElement();
	}


	public JSONObject queryEngineForFuzzyIdJSON() {

		JSONObject fuzzyIdKeyIdPairJSON = new JSONObject();

		// query the engine for fuzzyid if null
		if (authInfo.getFuzzyId() == null || authInfo.getFuzzyIdKeyID() == null) {
			SElement fuzzyIdKeyIdPair = queryEngineForFuzzyId();
			SElement sessionElement = fuzzyIdKeyIdPair.getChild("Session");

			// encrypted fuzzy id contains escaped xml
			String fuzzyId = ParseUtil.unescapeXmlText(sessionElement.getAttribute("fuzzyId"));
			String keyId = sessionElement.getAttribute("keyId");

			// Set the return keyid and fuzzyid on first occurance
			authInfo.setFuzzyIdKeyId(keyId);
			authInfo.setFuzzyId(fuzzyId);
		}

		try {

			JSONObject fuzzyIdJSONObj = new JSONObject(authInfo.getFuzzyId());

			fuzzyIdKeyIdPairJSON.put("keyId", authInfo.getFuzzyIdKeyID());
			fuzzyIdKeyIdPairJSON.put("encrypted", fuzzyIdJSONObj);

		} catch (JSONException e) {			
			e.printStackTrace();
		}

		return fuzzyIdKeyIdPairJSON;
	}

	// Sends the FJFuzzyID/KeyID pair up to the FJ cloud for heartbeat checks
	public boolean submitAuthTokenRequestToCloud(JSONObject cloudAuthTokenRequestObject) {

		final String urlStr = AuthML.getHeartbeatURLString();
		return sendHttpsPUT(urlStr, cloudAuthTokenRequestObject.toString());
	}


	public boolean queryEngineForAuthTokenVerification(JSONObject authTokenObject) {

		String token;
		String signature;

		try {
			// Parse authTokenObjects for token & signature
			token = authTokenObject.getString(AUTH_TOKEN_KEY);
			signature = authTokenObject.getString(SIGNATURE_KEY);

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}


		final SimpleQueryCallback sqc = new SimpleQueryCallback();
		SElement query = EngineManager.getInstance().getFcmlElement(engine);
		SElement sessionQueryElement = query.getChild("Session");
		sessionQueryElement.setString("auth", "cloud");
		sessionQueryElement.setString("command", "verifyToken");

		sessionQueryElement.setString(AUTH_TOKEN_KEY, token);
		sessionQueryElement.setString(SIGNATURE_KEY, signature);

		final Query q = new Query(query, sqc);
		q.setNoIncrementRequestCount();
		q.setNoCaching();
		q.executeQuery(engine);
		final SElement response = sqc.getResultElement();

		SElement authResponse = response.getChild("Session");
		boolean verified = authResponse.getBool("signatureVerified");
		boolean authorized = authResponse.getBool("valid");
		authInfo.setHeartbeatSignatureVerified(verified);
		authInfo.setAuthorized(verified && authorized);

		// Non cached-cloud data is parsed from the token itself
		if (verified) {

			try {

				JSONObject temp = new JSONObject(authInfo.decodeB64Token(token));
				boolean licenseValid = temp.getBoolean("licenseValid");
				boolean eulaAccepted = temp.getBoolean("eulaAccepted");

				authInfo.setLicenseValid(licenseValid);
				authInfo.setEulaAccepted(eulaAccepted);

			} catch (JSONException je) {
				je.printStackTrace();
			}

		}

		return authorized;
	}

	// Sends data over a PUT statement with the corresponding FJCloud headers
	private boolean sendHttpsPUT(String urlString, String postData) {

		URL url;
		HttpsURLConnection conn;
		boolean success = false;

		try {

			url = new URL(urlString);
			conn = (HttpsURLConnection) UriUtil.getConnection(url);

			// if JWT exists; and for login not included

			if(authInfo.getJWT() != null) {
				conn.setRequestProperty("Authorization", "Bearer " + authInfo.getJWT());
			}
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestMethod("PUT");
			conn.setConnectTimeout(5000); // milliseconds
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.connect();

			OutputStreamWriter out = new OutputStreamWriter (conn.getOutputStream());
			out.write(postData);

			out.flush();
			out.close();

			CloudResponseHandler responseHandler = new CloudResponseHandler(authInfo);
			success = responseHandler.handleNetworkResponse(conn);

			conn.disconnect();

		} catch(SSLHandshakeException she) {

			authInfo.appendToUserMessage("The FensaZa Cloud server is not responding properly to HTTPS requests.");
			she.printStackTrace();

		} catch (UnknownHostException uhe) {

			authInfo.appendToUserMessage("The URL for the FensaZa Cloud server is no longer valid (Unknown Host).");

		} catch(IOException e) {
			e.printStackTrace();
		}

		return success; // return if the PUT was a success based on the response handler
	}


	// Helper method for sending the eula acceptance to the cloud server
	public boolean submitEulaAcceptToCloud() {

		String urlStr = AuthML.getEulaURLString();

		JSONObject items = new JSONObject();

		try {

			items.put(ACCEPT_EULA_KEY, true);
        	items.put(PRODUCT_NAME_KEY, ApplicationInfo.getAppName());
        	items.put(PRODUCT_VERSION_KEY, ApplicationInfo.getVersion());

		} catch (JSONException je) {
			je.printStackTrace();
		}

		return sendHttpsPUT(urlStr, items.toString());
	}


	// Sends the productName & current product version to the server
	public boolean submitLatestVersionRequestToCloud() {

		String urlStr = AuthML.getLatestVersionURLString();

		JSONObject items = new JSONObject();

		try {

        	items.put(PRODUCT_NAME_KEY, ApplicationInfo.getAppName());
        	items.put(PRODUCT_VERSION_KEY, ApplicationInfo.getVersion());

		} catch (JSONException je) {
			je.printStackTrace();
		}

		return sendHttpsPUT(urlStr, items.toString());
	}


	// Writes the offline auth file for checks that do not rely on the cloud
	public void writeOfflineAuthFile(String data) {

		String licensingDirectory  = HomeEnv.getInstance().getUserPrefsFolder() + File.separator + "licensing";
		String offlineFileName = licensingDirectory + File.separator + DigestUtils.md5Hex(this.authInfo.getUsername() + this.authInfo.getPassword());

		File dir = new File(licensingDirectory);

		try {

			dir.mkdirs(); // Create the licensing dir if it doesn't already exist

			FileWriter out = new FileWriter(offlineFileName);

			out.write(data);
			out.flush();
			out.close();

		} catch (IOException io) {
			io.printStackTrace();
		}
	}


	// Reads the offline auth files from disk
	public String readOfflineAuthFile() {

		// Read files as strings
		File currentFile = getOfflineFile();
		String fileData = "";

		try {

			BufferedReader reader = new BufferedReader(new FileReader(currentFile));
			String line;

			while ((line = reader.readLine()) != null) {
				fileData += line;
			}

			reader.close();


		} catch (FileNotFoundException e) {

			// Not found scenario: we were offline when we first tried to update the tokens/data
			System.err.println("Offline Authorization file not found: " + currentFile.getAbsolutePath());

		} catch (IOException e) {
			System.err.println("IOE with Offline Authorization file: " + currentFile.getAbsolutePath());
		}

		return fileData;
	}

	public boolean deleteOfflineAuthFileIfExists() {

		File deleteFile = getOfflineFile();

		if (deleteFile.exists()) {
			return deleteFile.delete();
		}

		return true;
	}

	private File getOfflineFile() {
		return getOfflineFile(true);
	}

	private File getOfflineFile(boolean hashed) {

		File res = null;

		if (hashed) {
			String checksum = DigestUtils.md5Hex(this.authInfo.getUsername() + this.authInfo.getPassword());
			String fileName = AuthML.AUTH_FOLDER_NAME + File.separator + checksum;
			res = new File(fileName);
		} else {
			String fileName = AuthML.AUTH_FOLDER_NAME + File.separator + this.authInfo.getUsername();
			res = new File(fileName);
		}

		return res;
	}


	// Debug code for outputting the certificates received from the FJ cloud if SSL Handshakes are failing
	private void debugCertificates(HttpsURLConnection conn) {

		try {

			Certificate[] certificates = conn.getServerCertificates();
			System.out.println(certificates.length + " Certificates recieved from the server");

			for (Certificate cer : certificates) {
				System.out.println("DEBUG: ---------------------------------");
				System.out.println("DEBUG: Certificate type: " + cer.getType());
				System.out.println("DEBUG: Certificate type: " + cer.toString());
				System.out.println("DEBUG: ---------------------------------");
			}

		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
		}
	}

	// Attempts to connect to the cloud
	public boolean canConnectToCloud() {

		String urlStr = AuthML.getFJCloudBaseURL();
		URL url = null;
		boolean connectedSuccessfully = false;

		try {

			url = new URL(urlStr);
			UriUtil.getConnection(url).connect();

			// no error means we could connect
			connectedSuccessfully = true;

		} catch (MalformedURLException e1) {
			System.out.println(e1.getMessage());
			connectedSuccessfully = false;
		} catch (IOException e1) {
			System.out.println(e1.getMessage());
			connectedSuccessfully = false;
		}

		return connectedSuccessfully;
	}

	/******************************************************************/
	/*****************   Envoy Server Methods   ***********************/
	/******************************************************************/

	// Sends the userUUID & other values stored in a JSONObject
	// for Envoy synchronization
	public boolean submitSyncRequestToEnvoy() {

		if (authInfo.getUserUUID() == null || authInfo.getUserUUID().isEmpty()) {
			return false;
		}

		String urlStr = AuthML.getSyncURLString() + authInfo.getUserUUID();

		JSONObject items = new JSONObject();

		try {

			items.put(USERS, new JSONObject());
			items.put(GROUPS, new JSONObject());
			items.put(BILLING_UNITS, new JSONObject());
			items.put(LICENSES, new JSONObject());

		} catch (JSONException je) {
			je.printStackTrace();
		}

		return sendHttpsPUT(urlStr, items.toString());
	}

	/**
	 * Sends the request to Envoy to download the current workspace
	 * Returns true if successful API call, false otherwise
	 *
	 */
	public boolean submitDownloadRequestToEnvoy(String currentGroup, String currentTaskspace, String filename, String[] currentFolders, String currentParentId, String zipType) {

		String baseURL = AuthML.getEnvoyDownloadURLString();
		String urlStr = baseURL + "groups/" + currentGroup + "/taskspaces/" + currentTaskspace + "/download";

		JSONObject items = new JSONObject();

		try {

        	items.put(FILENAME, filename);
        	items.put(OBJECT_IDS, new JSONArray(currentFolders));
		    items.put(PARENT_FOLDER_ID, currentParentId);
            items.put(ZIP_TYPE, zipType);

		} catch (JSONException je) {
			je.printStackTrace();
			return false;
		}

		return sendHttpsPUT(urlStr, items.toString());

	}

}
