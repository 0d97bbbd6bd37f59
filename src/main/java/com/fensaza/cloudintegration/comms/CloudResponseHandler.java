package com.fensaza.cloudintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.net.Help;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

//TODO: perhaps some or all of these methods should be responsible for updating
//      the message text displayed on the LoginDialog?

public class CloudResponseHandler {
	//--- DATA MEMBERS -------------------------------------------------------
	protected CloudAuthInfo authInfo;
	
	// These are set by handleNetworkResponse():
	protected BufferedReader in;	// used for reading network responses
	/**
	 * Assigned by handleNetworkResponse(). handle200() reads the success stream from it, so no
	 * handler may run before that assignment.
	 */
	protected HttpsURLConnection con; // the state of the network code.
	
	//--- more failed logins than this is 'too many'
	private final int maxFailedLogins = 3;
	
	//--- CONSTRUCTORS -------------------------------------------------------
	public CloudResponseHandler(CloudAuthInfo authInfo_){
		// Every handler writes its user messages and login state into this shared object.
		authInfo = authInfo_;
	}
	
	//--- HANDLER ------------------------------------------------------------
	/**
	 * Call this handler from the comms class. From within this handler, 
	 * individual handler methods for each response code will be called.
	 * 
	 * @param con the current state of the network connection
	 * @return true if the network response was positive (i.e. 200 code), 
	 *         false otherwise.
	 */
	public boolean handleNetworkResponse(HttpsURLConnection con){
		// Stored first so that handle200() reads the body from this same connection.
		this.con = con;
		// Stays empty for a 200. Only non-200 replies are read here, from the error stream; a 200
		// body is read later by handle200().
		String body = "";
		boolean networkPositive = false;
		
		//-----------------------------------
		try {
			//--- partially read response (for errors) -------------
			// *** If the network reply is an error we get an error output
			//		stream, in which the details, if any, of the error are sent.
			//		Let's grab them here.
			if(con.getResponseCode()!=HttpsURLConnection.HTTP_OK && con.getErrorStream()!=null) {
				in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				// Lines are joined with no separator, so a multi-line error body arrives as one
				// line. That does not matter for JSON parsing.
				body = brAsStr(in);
				in.close();
			}
			
			//switchboard code to handler calls
			switch(con.getResponseCode()) {
				// Only a 200 can make the result true. Every other code returns false, even after
				// its handler has updated the user message.
				case HttpsURLConnection.HTTP_OK:
					networkPositive = handle200();
					break;
				case HttpsURLConnection.HTTP_BAD_REQUEST:
					handle400(body);
					break;
				case HttpsURLConnection.HTTP_UNAUTHORIZED:
					handle401(body);
					break;
				case HttpsURLConnection.HTTP_NOT_FOUND:
					handle404(body);
					break;
				case HttpsURLConnection.HTTP_MOVED_PERM:
					handle301();
					break;
				case HttpsURLConnection.HTTP_INTERNAL_ERROR:
					handle500();
					break;
				case HttpsURLConnection.HTTP_UNAVAILABLE:
					handle503();
					break;
				default:
					// Unlisted codes, such as 403, are only printed. Nothing is added to the user
					// message and the result stays false.
					System.out.println(
						"CloudResponseHandler has recieved an unfamiliar error code: \n\t" + 
						con.getResponseCode()
					);
			}
		} catch (IOException e) {
			// An IOException here, including one from getResponseCode(), leaves the result false.
			e.printStackTrace();
		}
		return networkPositive;
	}//--- END handleNetworkResponse() --------------------------------------
	
	//--- 200: OK ------------------------------------------------------------
	/** JSON will contain a JWT token */
	//TODO: / futureFIXME: Differentiate different json type responses here?
	protected boolean handle200() {
		// The result follows the "succeeded" flag. Once it is true, the branches below leave it
		// true; a JWT that fails validation or a JSONException from a later lookup turns it back
		// to false.
		boolean networkPositive = false;
		String jwt = "";
		
		try {
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String body = brAsStr(in);	//convert reply to String
			in.close();
			JSONObject jobj = new JSONObject(body);
			// has() is checked first, so a body without the key counts as failure instead of
			// throwing.
			networkPositive = jobj.has("succeeded") && jobj.getBoolean("succeeded");
			if(!networkPositive) {
				System.out.println(
						"***** FJCloud has responded with a 200 (ok) but the JSON "
						+ "in the body does not report success!"
				);
				return networkPositive;
			}
			// "result" must be a JSON object. If it is missing or of another type, this throws and
			// the method returns false.
			JSONObject jinner = jobj.getJSONObject("result");
				
			//--- Look for JWT token --------------------------
			if(jinner.has("jwt")){
				jwt = jinner.getString("jwt");
				authInfo.setJWT(jwt);
					
				//fail-safe. Either we have a valid JWT or bust.
				if(!authInfo.jwtIsValid()){
					//TODO: replace with regular error reporting
					authInfo.appendToUserMessage(
							"Could not authenticate. (Error 1026)"
					);
					authInfo.logout();
					networkPositive = false;
				}
				if(authInfo.getJWT() != null) {
					networkPositive = true;
				}
			} 
			//--- Look for Cloud auth token --------------------------
			else if(jinner.has("token") && jinner.has("signature")){
				authInfo.setCloudAuthToken(jinner);
			} 
			//--- Look for accepted EULA value
			else if(jinner.has("eulaAccepted")){
				boolean eulaAccepted = jinner.getBoolean("eulaAccepted");
				authInfo.setEulaAccepted(eulaAccepted);
			}
			//--- Look for latest version in JSON ---------------------- 
			else if(
				jinner.has("isLatest") && 
				jinner.has("latestVersion") && 
				jinner.has("downloadURL")
			){
				// If this value is not a boolean, getBoolean throws and the method returns false.
				boolean isLatest = jinner.getBoolean("isLatest");
				if(isLatest){
					System.out.println(
						"You are using the most recent release of " + ApplicationInfo.getAppName()
					);
					return networkPositive;
				}
				String downloadLocation = jinner.getString("downloadURL");
				String latestVersion = jinner.getString("latestVersion");
				// The user is asked only when the server reports an older version. Declining does
				// nothing further.
				boolean answer = SDialogs.confirm(
					new DictKey(
						"There is a new version of " + 
						ApplicationInfo.getAppName() +
						" (" + latestVersion + ") available for download. " + 
						"Would you like to download it?"
					), 
					null
				);
				if(answer){
					Help.help(downloadLocation);
				}
			}
		} catch (JSONException e) {
			networkPositive = false;
			System.out.println(
				"DEBUG: CloudAPI.sendLoginRequest() caught a JSONException " +
				"parsing the JWT"
			);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return networkPositive;
	}//--- END handle200() -------------------------------------------------
	
	//--- 301: MOVED PERMANENTLY ---------------------------------------------
	/** The Cloud API server been moved to another URL. We might want to 
	 * change the login dialog to show the URL to the end-user on the 
	 * Dialog screen label.
	*/
	protected void handle301(){
		return;
	}

	//--- 400: BAD REQUEST ---------------------------------------------------
	/** JSON will contain one or more of the following:
	 * 	- source:  String  ("body" | "query" )   
	 * 	- keys:    Array of Strings (each invalid input key)
	 * 	- error:   String  
	 * 	- message: String 
	 * Write to user (on screen) saying they should check their credentials.
	 * We'll likely get a 401 soon after if it's invalid credentials.
	 */
	protected void handle400(String respBody) {
		// "source" and "keys" are read only to check their shape. A validation object missing
		// either one throws, and the user message below is then skipped.
		String src, msg, err;
		try {
			JSONObject jobj = new JSONObject(respBody);
			//--- check for validation context ----------------------------------
			if(jobj.has("validation")) { //validation error - where all body/query errors are sent
				JSONObject inner = jobj.getJSONObject("validation");
				src = inner.getString("source");
				inner.getJSONArray("keys");
			}
			//--- check for error ----------------------------------
			if(jobj.has("error")) { //an error
				err = jobj.getString("error");
				System.out.println("Network 400 error (Bad Request) - FensaZa Cloud error: \n" + err);
			}
			//--- check for message ----------------------------------
			if(jobj.has("message")) { //a message
				msg = jobj.getString("message");
				System.out.println("Network 400 error (Bad Request) - FensaZa Cloud message: \n" + msg);
			}
			// Appended whenever the body parses and no lookup throws, whether or not "error" or
			// "message" were present.
			authInfo.appendToUserMessage(
					"Your username and/or password is incorrect. " +
					"Please check your credentials and try again."
			);
		} catch (JSONException e) {
			// An unparseable body adds no user message at all.
			e.printStackTrace();
		}
	}

	//--- 401: UNAUTHORIZED --------------------------------------------------
	/** 
	 * This likely indicates unauthorized (bad auth) credentials.
	 * JSON should contain two possible errors:
	 * 	- "Invalid Credentials" (this sends additional info regarding account lock)
	 * 	- "Session Expired"  (an expired JWT)
	 * This writes to the user on the screen.
	 * @param respBody
	 */
	protected void handle401(String respBody){
		try {
			JSONObject jobj = new JSONObject(respBody);
			// "error" must be a JSON object. If it is a string or missing, this throws and nothing
			// is shown.
			if(jobj.getJSONObject("error").has("Invalid Credentials")) {
				authInfo.appendToUserMessage(
					"Your username and/or password is incorrect. " +
					"Please check your credentials and try again."
				);
				// Skips a JSON null value, which getJSONObject would reject.
				if(!jobj.getJSONObject("error").isNull("Invalid Credentials")) {
					if(jobj.getJSONObject("error").getJSONObject("Invalid Credentials").has("failedLoginCount")) {
						int numAttempts = jobj.getJSONObject("error").getJSONObject("Invalid Credentials").getInt("failedLoginCount");
						// Only a count above the limit replaces the message. With a max of 3, a
						// count of 4 clears the credentials text and shows the too-many-attempts
						// text; a count of 3 keeps the credentials text.
						if (numAttempts > maxFailedLogins) {
							authInfo.resetUserMessage();
							authInfo.appendToUserMessage(AuthML.getNetwork401ErrorTooManyAttemptsMessage());
						}
					}
				}
			}
			//TODO: Check for jwt expired error message
		} catch (JSONException e) {
			e.printStackTrace();
		}  
	}//-- END handle401() -----------------------------------------------
	
	//--- 403: FORBIDDEN ---------------------------------------
	// FIXME? Not yet handled
	
	
	//--- 404: NOT FOUND -----------------------------------------------------
	/** Json will contain any of the following:
	 * 	- source:  String  ("body" | "query" )   
	 * 	- keys:    Array of Strings (each invalid input key)
	 * 	- error:   String 
	 * 	- message: String  
	 * @param respBody
	 */
	protected void handle404(String respBody) {
		//TODO: these error messages will be displayed on the login dialog's screen
		authInfo.appendToUserMessage(
			"A remote resource could not be found. " +
			"Try again, or contact " + 
			"<a href=\"http://help.example/\">FensaZa Tech Support</a>" +
			" for assistance. (code 404)"
		);
	}

	//--- 500: INTERNAL SERVER ERROR ---------------------------------------
	protected void handle500(){
		authInfo.appendToUserMessage(
			"A remote resource could not be found. " +
			"Try again, or contact " + 
			"<a href=\"http://help.example/\">FensaZa Tech Support</a>" +
			" for assistance. (code 500)"
		);
		// Of the error handlers, only 500 logs the user out. 404 and 503 keep the login state.
		authInfo.logout();
		System.out.println("FensaZa Cloud has had an internal error (500)");
	}//--- END handle500() -------------------------------------------------
	
	//--- 503: SERVICE UNAVAILABLE -------------------------------------------
	protected void handle503(){
		authInfo.appendToUserMessage(
			"A remote resource could not be found. " +
			"Try again, or contact " + 
			"<a href=\"http://help.example/\">FensaZa Tech Support</a>" +
			" for assistance. (code 503)"
		);
		System.out.println("FensaZa Cloud Service is currently unavailable (503 Error)");
	}
	
	//--- brAsStr() ----------------------------------------------------------
	protected String brAsStr(BufferedReader br){
		// Line terminators are dropped, so "a" then "b" becomes "ab". A read error returns
		// whatever was read so far. The reader is not closed here; callers close it.
		String curString = "";
		String inputLine;
		try {
			while ((inputLine = br.readLine()) != null) {
				curString += inputLine;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return curString;
	}//--- END brAsStr() -----------------------------------------------------
	
	
}//--- END CloudResponseHandler ------------------------------------------------
