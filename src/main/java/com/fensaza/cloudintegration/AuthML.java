package com.fensaza.cloudintegration;

import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.prefs.HomeEnv;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * FensaZa Cloud endpoints, user messages and links, and the switches the cloud code reads.
 * The cloud base URL is the system property "fjcloud.url".
 */
public final class AuthML {

	public static final String CANNOT_CONNECT_TO_CLOUD = "Cannot connect to the cloud. Please check your internet connection and try again.";
	public static final String OFFLINE_AUTH_TOKEN_NOT_FOUND = "No offline authorization was found for this user. Please connect to the internet and sign in.";
	public static final String INVALID_AUTHORIZATION_TOKEN_MESSAGE = "The authorization token could not be verified. Please sign in again.";

	// Folder of the offline heartbeat files; CloudAPI.writeOfflineAuthFile writes to the same place.
	public static final String AUTH_FOLDER_NAME = HomeEnv.getInstance().getUserPrefsFolder() + File.separator + "licensing";

	// true keeps every file of the same name; false lists only the newest
	public static boolean displayDuplicateFiles = false;
	public static boolean displayFileCreationDate = false;
	public static boolean allowFileDeletion = true;

	// debug switches
	public static boolean outputResponsesToConsole = false;
	public static boolean outputObjectsMapToConsole = false;
	public static boolean captureResponsesToFile = false;
	public static boolean DEBUG_HEARTBEAT_VERBOSE = false;
	public static boolean DEBUG_HEARTBEAT_LIGHT = false;
	public static boolean DEBUG_SYNC_REQUEST = false;
	public static boolean DEBUG_CHANGESNEEDED_REQUEST = false;
	public static boolean DEBUG_ENVOY_REQUEST_CACHE = false;

	private AuthML() {
	}

	public static String getFJCloudBaseURL() {
		return System.getProperty("fjcloud.url", "https://cloud.fensaza.example");
	}

	public static String getLoginURLString() {
		return getFJCloudBaseURL() + "/login";
	}

	public static String getHeartbeatURLString() {
		return getFJCloudBaseURL() + "/heartbeat";
	}

	public static String getEulaURLString() {
		return getFJCloudBaseURL() + "/eula";
	}

	public static String getLatestVersionURLString() {
		return getFJCloudBaseURL() + "/latestVersion";
	}

	// the user UUID is appended
	public static String getSyncURLString() {
		return getFJCloudBaseURL() + "/sync/";
	}

	// "groups/{g}/taskspaces/{t}/download" is appended
	public static String getEnvoyDownloadURLString() {
		return getFJCloudBaseURL() + "/envoy/";
	}

	public static String getInvalidLicenseMessage() {
		return "Your FensaZa licence is not valid or has expired.";
	}

	public static String getNetwork401ErrorTooManyAttemptsMessage() {
		return "Too many failed sign-in attempts. Please wait a while before trying again.";
	}

	public static String getSignupForCloudHTML() {
		return htmlFormat("<a href=\"" + getFJCloudBaseURL() + "/signup\">Sign up</a>");
	}

	public static String getLearnMoreHTML() {
		return htmlFormat("<a href=\"" + getFJCloudBaseURL() + "\">Learn more</a>");
	}

	public static String getLearnMoreEnvoyHTML() {
		return htmlFormat("<a href=\"" + EnvoyUtil.getBDRCWebURL() + "\">Learn more</a>");
	}

	public static String htmlFormat(String msg) {
		return "<html>" + msg + "</html>";
	}

	/**
	 * Tries to open a connection to the FensaZa Cloud; no dialog is shown.
	 */
	public static boolean canConnectToCloud() {
		try {
			URLConnection con = UriUtil.getConnection(new URL(getFJCloudBaseURL()));
			con.connect();
			if (con instanceof HttpURLConnection) {
				((HttpURLConnection) con).disconnect();
			}
			return true;
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return false;
		}
	}
}
