/*
 * Holds the login and licensing state for one cloud session in a single shared instance:
 * credentials, the session JWT, the license, EULA and expiry values decoded from the auth token,
 * error codes and the message shown at sign-in. setCloudAuthToken decodes the Base64 JSON token
 * into licenseValid, eulaAccepted and authTokenExpirationTime, and the remaining-time methods read
 * that expiry. The JWT's claims are read from its header and payload alone to get its subject and
 * expiration. isTimeToUpdateJWT compares the minutes left with a threshold taken from the
 * "License" preferences. User messages build up as HTML fragments until resetUserMessage clears
 * them.
 */
package com.fensaza.cloudintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.treestar.Prefs;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.xml.SElement;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAuthInfo {
	public static final int UNKNOWN_TIME_REMAINING = -1;
	private String username, password, jwt, userUUID;
	private JSONObject cloudAuthToken;
	private JSONObject userDataObj;
	private JSONObject groupDataObj;
	private boolean isShuttingDown, licenseValid, eulaAccepted;
	private boolean engineSessionAuthed = false;
	private boolean isDemoMode = false;
	private int failedLoginCount;
	private int jwtAllowedClockSkew; // seconds
	private String fuzzyId;
	private String fuzzyIdKeyId;
	private boolean heartbeatSignatureVerified;
	private String userMessage;
	private int minutesBeforeExpirationToRefreshJWT;
	private String jwtError;
	private static com.fensaza.cloudintegration.comms.CloudAuthInfo fInstance;
	private boolean showJWTDebug;
	/**
	 * Absolute expiry from the token's expiresAt, compared with Instant epoch seconds; 0 means no
	 * expiry is known.
	 */
	private int authTokenExpirationTime = 0; // seconds
	private int engineErrorCode = -1;
	private String cloudErrorCode;
	/**
	 * Filled by writeToRequestCache and returned whole by getCachedEnvoyRequests.
	 */
	private final StringBuilder envoyRequestCache = new StringBuilder();

	/**
	 * Created on the first call and returned on every later call; the constructor reads the
	 * preferences at that moment.
	 */
	public static com.fensaza.cloudintegration.comms.CloudAuthInfo getInstance() {
		if (fInstance == null) {
			fInstance = new com.fensaza.cloudintegration.comms.CloudAuthInfo();
		}
		return fInstance;
	}

	private CloudAuthInfo() {
		username = "";
		password = "";
		userUUID = "";
		eulaAccepted = false;
		licenseValid = false;
		isShuttingDown = false;
		failedLoginCount = 0;
		// With this many seconds of tolerated clock skew, the parser's expiry and not-before
		// checks do not reject the token, so remaining time is computed from the expiration claim
		// instead.
		jwtAllowedClockSkew = Integer.MAX_VALUE;
		fuzzyId = "";
        userMessage = "";
        minutesBeforeExpirationToRefreshJWT = 60; // default if not set in the preferences
		showJWTDebug = false;  // enabled below when the refresh interval is set in the preferences

		try {
			// read settings from the "License" preferences element
			SElement pref = ApplicationInfo.getApplication().getPrefs().getChild("License");

			if (pref != null) {
				String userEmail = pref.getAttribute("userEmail");
				if (userEmail != null) {
					this.username = userEmail;
				}

				if (pref.hasAttribute("refreshJwtEveryXMinutes")) {
					// The preference is turned into a "minutes left" threshold: a setting of 30
					// gives 1440 - 30 = 1410, so a refresh is due once fewer than 1410 minutes
					// remain.
					minutesBeforeExpirationToRefreshJWT = (1440 - pref.getInt("refreshJwtEveryXMinutes"));
					showJWTDebug = true;
				}
			}

		} catch (NullPointerException e){
			System.out.println("NullPointerException caught in CloudAuthInfo constructor. \n If you are not running from EnvoyTestMain, this is a problem");
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public JSONObject getCloudAuthToken() {
		return cloudAuthToken;
	}

	public void setCloudAuthToken(JSONObject cloudAuthToken) {
		this.cloudAuthToken = cloudAuthToken;
		// Decoding runs on every set, so the license, EULA and expiry fields follow the latest
		// token; a null token leaves them unchanged.
		parseAuthToken();
	}

	public boolean isHeartbeatSignatureVerified() {
		return heartbeatSignatureVerified;
	}

	public void setHeartbeatSignatureVerified(boolean heartbeatSignatureVerified) {
		this.heartbeatSignatureVerified = heartbeatSignatureVerified;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public boolean isEulaAccepted() {
		return eulaAccepted;
	}

	public void setEulaAccepted(boolean eulaAccepted) {
		this.eulaAccepted = eulaAccepted;
	}

	public void invalidateAuthorization() {
		engineSessionAuthed = false;
	}
	public boolean isAuthorized() {
		return engineSessionAuthed;
	}

	public void setAuthorized(boolean b) {
		engineSessionAuthed = b;
	}

	public int getAuthTokenExpirationTime() {
		return authTokenExpirationTime;
	}

	public void setAuthTokenExpirationTime(int authTokenExpirationTime) {
		this.authTokenExpirationTime = authTokenExpirationTime;
	}

	public String getJwtError() { return jwtError;	}

	public int getEngineErrorCode() {
		return engineErrorCode;
	}

	public void setEngineErrorCode(int engineErrorCode) {
		this.engineErrorCode = engineErrorCode;
	}

	public String getCloudErrorCode() {
		return cloudErrorCode;
	}

	public void setCloudErrorCode(String cloudErrorCode) {
		this.cloudErrorCode = cloudErrorCode;
	}

	/**
	 * Appends a request, its response and its time to the in-memory request log
	 * (used when AuthML.DEBUG_ENVOY_REQUEST_CACHE is set).
	 */
	public void writeToRequestCache(JSONObject request, String prettyResponse, long millis) {
		// Each entry is the request JSON, the response, and the time as "<millis> ms", followed by
		// a blank line.
		envoyRequestCache.append(request.toString()).append('\n').append(prettyResponse).append('\n')
				.append(millis).append(" ms\n\n");
	}

	public String getCachedEnvoyRequests() {
		return envoyRequestCache.toString();
	}

	public boolean isLoggedIn() {
		// Needs both a JWT and a non-empty password; logout clears both, so this returns false
		// afterwards.
		return jwt != null && password != null && !password.isEmpty();
	}

	public void logout(String errorMsg) {
		appendToUserMessage(errorMsg);
		logout();
	}

	public void logout() {
		jwt = null;
		setPassword("");
	}

	public String getJWT() {
		return jwt;
	}

	public void setJWT(String JWT) {
		this.jwt = JWT;
	}

	public String getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}

	public int getMinutesBeforeExpirationToRefreshJWT() { return minutesBeforeExpirationToRefreshJWT; }

	public Object getSiteFile() {
		return null;
	}

	public boolean isSessionExpired() {
		return isShuttingDown;
	}

	public void setSessionExpired(boolean isShuttingDown) {
		this.isShuttingDown = isShuttingDown;
	}

	public void setFailedLoginCount(int failedLoginCount) {
		this.failedLoginCount = failedLoginCount;
	}

	public int getFailedLoginCount() {
		return failedLoginCount;
	}

	public JSONObject getUserDataObj() {
		return userDataObj;
	}

	public void setUserDataObj(JSONObject userDataObj) {
		this.userDataObj = userDataObj;
	}

	public JSONObject getGroupDataObj() {
		return groupDataObj;
	}

	public void setGroupDataObj(JSONObject groupDataObj) {
		this.groupDataObj = groupDataObj;
	}

	public boolean jwtIsValid() {
		boolean result = true;
		// A missing JWT counts as valid and leaves jwtError as it was.
		if (jwt == null) {
			result = true;
			return result;
		}

		String errorMessage = "";
		Date now = new Date();
		Date notBefore = new Date();
		Date issuedAt = new Date();
		Date expiration = new Date();
		String userId = "";

		try {
			// dot needs to be escaped in regex, so \\.
			String[] arr = jwt.split("\\.");
			// header and payload only; the signature is dropped
			String partialToken = arr[0] + "." + arr[1] + ".";
			Jwt<?, Claims> jws;
			// Only header and payload are parsed, so the claims are read without the signature;
			// the token's subject then replaces userUUID.
			jws = Jwts.parser().setAllowedClockSkewSeconds(jwtAllowedClockSkew) .parseClaimsJwt(partialToken);
			notBefore = jws.getBody().getNotBefore();
			issuedAt = jws.getBody().getIssuedAt();
			expiration = jws.getBody().getExpiration();
			userId = jws.getBody().getSubject();
			this.userUUID = userId;
		} catch (RuntimeException e){
			errorMessage = errorMessage + "An illegal argument was found in your session token";
			result = false;
			e.printStackTrace();
		}
		// Success clears the error, so hasJwtError reports only the outcome of the latest check.
		jwtError = result ? null : errorMessage;

		return result;
	}

	public String getUserMessage(){
		// An empty message shows the default sign-in prompt; otherwise the accumulated message is
		// passed through htmlFormat.
		if(userMessage.length() > 0){
			return AuthML.htmlFormat(userMessage);
		} else {
			return "Sign in here with your FensaZa Cloud credentials ";
		}
	}

	public String getFuzzyId() {
		return fuzzyId;
	}

	public void setFuzzyId(String fuzzyId) {
		this.fuzzyId = fuzzyId;
	}

	public String getFuzzyIdKeyID() {
		return this.fuzzyIdKeyId;
	}

	public void setFuzzyIdKeyId(String keyId) {
		this.fuzzyIdKeyId = keyId;
	}

	public boolean hasJwtError() {
		return jwtError != null;
	}

	public boolean isDemoMode() {
		return isDemoMode;
	}

	public void setDemoMode (boolean demoFlag) {
		this.isDemoMode = demoFlag;
	}

	public boolean hasErrorMessage() {
		return userMessage.length() > 0;
	}

	public void resetUserMessage() {
		this.userMessage = "";
	}

	public void appendToUserMessage(String msg) {
		// Messages are joined with an HTML break: appending "a" then "b" gives "a<br>b".
		if(this.userMessage.length() > 0 ){
			this.userMessage += "<br>";
		}
		this.userMessage += msg;
	}

	/**
	 * Parses the cloudAuthToken and sets its key attributes
	 */
	private void parseAuthToken() {
		if (cloudAuthToken == null) {
			return;
		}
		try {
			// NOTE: token is base64 encoded JSON
			String base64token = cloudAuthToken.getString("token");
			String jsonString = decodeB64Token(base64token);
			JSONObject token = new JSONObject(jsonString);
			licenseValid = token.getBoolean("licenseValid");
			eulaAccepted = token.getBoolean("eulaAccepted");
			// A token without expiresAt stores 0, which getSecondsRemaining reports as 0 seconds
			// left.
			authTokenExpirationTime = token.has("expiresAt") ? token.getInt("expiresAt") : 0;

		} catch (JSONException e) {
			e.printStackTrace();;
		}
	}

	/**
	 * Decodes a base64 String encoded JSONString back to JSON
	 * @param base64token
	 * @return JSONString
	 */
	public String decodeB64Token(String base64token) {
		byte[] encodedBytes = base64token.getBytes();
		// Input that is not valid Base64 makes the decoder throw IllegalArgumentException, which
		// is not a JSONException.
		byte[] decodedBytes = Base64.getDecoder().decode(encodedBytes);
		try {
			return new String(decodedBytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 is unsupported, which every Java platform is required to support.
		return null;
	}

	/**
	 * Saves user_name for subsequent startups
	 */
	public void saveUsername() {
		Prefs prefs = ApplicationInfo.getApplication().getPrefs();
		// The element is created first so the setAttribute call finds it; the constructor reads
		// userEmail back on the next startup.
		if (prefs.getChild("License") == null) {
			prefs.addContent(new SElement("License"));
		}
		prefs.getChild("License").setAttribute("userEmail", getUsername());
		prefs.savePrefs();
	}

	/**
	 * Calculates seconds remaining in the auth_token
	 * @return seconds remaining
	 */
	public int getSecondsRemaining() {
		// An unknown expiry returns 0 rather than a large negative number.
		if (this.authTokenExpirationTime == 0) return 0;
		long epochSeconds = Instant.now().getEpochSecond();
		// Example: an expiresAt 7200 seconds from now gives 7200; after expiry the result turns
		// negative.
		return this.authTokenExpirationTime - (int) epochSeconds;
	}

	/**
	 * Calculates hours remaining in the auth_token
	 * @return hours remaining
	 */
	public int getHoursRemaining() {
		// Integer division truncates: 5400 seconds gives 1 hour, and anything under 3600 gives 0.
		return getSecondsRemaining() / (60 * 60);
	}

	/**
	 * Calculates days remaining in the auth_token
	 * @return days remaining
	 */
	public int getDaysRemaining() {
		return getSecondsRemaining() / (24 * 60 * 60);
	}

	/**
	 * Decides whether the JWT should be refreshed: when it is not set, or when
	 * fewer minutes remain than the configured refresh threshold.
	 *
	 * @return true if the JWT should be updated
	 */
	public boolean isTimeToUpdateJWT() {

		if(showJWTDebug){
			System.out.println("@@@@@ checking whether to update jwt (current time: " + (new Date()) + ")" );
		}

		// With no JWT there is nothing to measure, so a refresh is always requested.
		if (jwt == null) {
			if(showJWTDebug){
				System.out.println("@@@@@ JWT is not set, so we're going to try updating it\n");
			}
			return true;
		}
		long minutesRemaining = minutesRemainingInJWT();
		// The comparison is strict, so exactly the threshold number of minutes left does not yet
		// trigger a refresh.
		boolean isTimeToUpdatJWT = ((minutesRemaining < this.minutesBeforeExpirationToRefreshJWT));
		if(showJWTDebug){
			if(isTimeToUpdatJWT){
				System.out.println("@@@@@ JWT is old, so we're going to try updating it\n");
			} else {
				System.out.println("@@@@@ JWT is still fine, so we're not going to try updating it\n");
			}
		}
		return isTimeToUpdatJWT;
	}

	/**
	 * Requires a non-null JWT; isTimeToUpdateJWT checks that before calling.
	 */
	public long minutesRemainingInJWT() {
		Date now = new Date();
		Date expiration = new Date();

		// dot needs to be escaped in regex, so \\.
		String[] arr = jwt.split("\\.");
		String partialToken = arr[0] + "." + arr[1] + ".";

		Jwt<?, Claims> jws = Jwts.parser().setAllowedClockSkewSeconds(jwtAllowedClockSkew) .parseClaimsJwt(partialToken);
		expiration = jws.getBody().getExpiration();
		long diff = expiration.getTime() - now.getTime();
		// toMinutes truncates toward zero, so 90,500 ms gives 1 minute; an expired token gives a
		// negative count, which is below any positive threshold.
		long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(diff);
		if(showJWTDebug){
			System.out.println("jwt expires at: " + expiration + "\nsetting: refresh jwt when minutes remaining fall below: " + this.minutesBeforeExpirationToRefreshJWT + "\ncurrent minutes remaining before expiration: " + minutesRemaining);
		}
		return minutesRemaining;
	}
}
