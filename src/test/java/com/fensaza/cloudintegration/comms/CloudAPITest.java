/*
 * Exercises CloudAPI and CloudResponseHandler against the server set up by CloudTest, all through
 * the one shared CloudAuthInfo instance. Before each test, signIn clears the message and the JWT
 * and then logs in with EMAIL and PASSWORD, so every test starts signed in. The tests then check
 * what each request leaves in that shared state: the user message, the login, authorization and
 * licence flags, the cloud token, and the offline licence file under the test home.
 */
package com.fensaza.cloudintegration.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.fensaza.cloudintegration.AuthML;
import com.treestar.fensaza.engine.AbstractEngine;

import standin.CloudTest;

public class CloudAPITest extends CloudTest {
	/**
	 * getInstance returns a singleton, so this state carries over between tests; signIn resets the
	 * parts the tests depend on.
	 */
	private final CloudAuthInfo info = CloudAuthInfo.getInstance();
	/**
	 * The engine is an anonymous AbstractEngine subclass that overrides nothing.
	 */
	private final CloudAPI api = new CloudAPI(new AbstractEngine() {}, info);

	@Before
	public void signIn() {
		info.resetUserMessage();
		// The JWT is cleared so that no token from an earlier test is still held when the login
		// request is checked.
		info.setJWT(null);
		info.setUsername(EMAIL);
		info.setPassword(PASSWORD);
		assertTrue(api.submitLoginRequestToCloud());
	}

	/**
	 * Counts literal occurrences of part: Pattern.quote stops regex characters from being read as
	 * a pattern, and the limit of -1 keeps trailing empty pieces, so "xAyA" split on "A" gives
	 * ["x", "y", ""] and a count of 2.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void cloudRequestsOfASignedInUserAndTheRefusedHeartbeat() throws Exception {
		// The server answers this account's login with the user id "101".
		assertEquals("101", info.getUserUUID());
		assertTrue(api.submitEulaAcceptToCloud());
		assertTrue(info.isEulaAccepted());
		assertTrue(api.submitLatestVersionRequestToCloud());
		assertTrue(api.submitSyncRequestToEnvoy());

		// The first file record is read directly from the server's state.json under home, to get
		// real group, organization and file ids for the download request.
		JSONObject file = new JSONObject(Files.readString(new File(home, "cloud/state.json").toPath())).getJSONArray("files").getJSONObject(0);
		String group = file.get("group_id").toString(), org = file.get("organization_id").toString(), id = file.get("id").toString();
		assertTrue(api.submitDownloadRequestToEnvoy(group, org, "plan.zip", new String[] {id}, null, "zip"));
		// Appending "9" to the group id names a group the server rejects, and the failure is
		// recorded in the message with its code.
		assertFalse(api.submitDownloadRequestToEnvoy(group + "9", org, "plan.zip", new String[] {id}, null, "zip"));
		assertTrue(info.getUserMessage().contains("(code 404)"));

		// The message is reset so that only the heartbeat's text is checked next.
		info.resetUserMessage();
		assertFalse(api.doHeartbeat());
		assertTrue(info.getUserMessage().contains(AuthML.INVALID_AUTHORIZATION_TOKEN_MESSAGE));
		// The refused heartbeat clears the authorized, logged-in and licence flags but keeps the
		// cloud token, which the offline-file test reads.
		assertFalse(info.isAuthorized());
		assertFalse(info.isLoggedIn());
		assertFalse(info.isLicenseValid());
		assertNotNull(info.getCloudAuthToken());
	}

	@Test
	public void offlineLicenceFileIsWrittenReadAndDeleted() {
		// The URL property is saved so that the finally block can restore it after the test points
		// it at an unreachable address.
		String url = System.getProperty("fjcloud.url");
		// The expected path hashes EMAIL followed by PASSWORD, so the password is set again before
		// the file is written and before it is deleted.
		File file = new File(home, "prefs/licensing/" + DigestUtils.md5Hex(EMAIL + PASSWORD));
		try {
			api.doHeartbeat(); // refused, but the cloud's token is kept
			String token = info.getCloudAuthToken().toString();
			info.setPassword(PASSWORD);
			api.writeOfflineAuthFile(token);
			assertTrue(file.isFile());
			assertEquals(token, api.readOfflineAuthFile());

			// offline: the heartbeat reads the file, and the engine refuses its token
			System.setProperty("fjcloud.url", "https://127.0.0.1:1/fjcloud");
			info.resetUserMessage();
			assertFalse(api.doHeartbeat());
			assertTrue(info.getUserMessage().contains(AuthML.INVALID_AUTHORIZATION_TOKEN_MESSAGE));

			info.setPassword(PASSWORD);
			assertTrue(api.deleteOfflineAuthFileIfExists());
			assertFalse(file.exists());
			// Once the file is deleted, reading it gives an empty string rather than null.
			assertEquals("", api.readOfflineAuthFile());
			info.resetUserMessage();
			assertFalse(api.doHeartbeat());
			// count requires the not-found text exactly once, so a message that repeats it also
			// fails.
			assertEquals(1, count(info.getUserMessage(), AuthML.OFFLINE_AUTH_TOKEN_NOT_FOUND));
		} finally {
			// Restoring the property in finally lets later tests reach the server even when an
			// assertion above fails.
			System.setProperty("fjcloud.url", url);
		}
	}

	@Test
	public void refusedRequestsAndTooManyFailedSignIns() {
		info.resetUserMessage();
		// With an empty user id, the sync request returns false without recording any error
		// message.
		info.setUserUUID("");
		assertFalse(api.submitSyncRequestToEnvoy());
		assertFalse(info.hasErrorMessage()); // no request without a user id

		info.setJWT("not.a-token");
		assertFalse(info.jwtIsValid());
		assertTrue(info.hasJwtError());

		info.setJWT(null);
		info.setPassword("wrong");
		// Four attempts with a wrong password: i = 1 to 3 must report an incorrect password and i
		// = 4 must report too many attempts, and both assertEquals calls check that the other text
		// is absent on each pass.
		for (int i = 1; i <= 4; i++) {
			info.resetUserMessage();
			assertFalse(api.submitLoginRequestToCloud());
			assertNull(info.getJWT());
			assertEquals(i > 3, info.getUserMessage().contains(AuthML.getNetwork401ErrorTooManyAttemptsMessage()));
			assertEquals(i <= 3, info.getUserMessage().contains("password is incorrect"));
		}
	}

	/** A reply of that code and body, as the cloud's connection gives it: the body of a non-200 on the error stream (none when empty). */
	private static HttpsURLConnection reply(int code, String body) throws Exception {
		// A connection that never touches the network: it returns the given code and body, and its
		// connection and certificate methods do nothing.
		return new HttpsURLConnection(new URL("https://127.0.0.1/fjcloud")) {
			public int getResponseCode() { return code; }
			public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes()); }
			public InputStream getErrorStream() { return body.isEmpty() ? null : getInputStream(); }
			public String getCipherSuite() { return null; }
			public Certificate[] getLocalCertificates() { return null; }
			public Certificate[] getServerCertificates() { return null; }
			public void connect() {}
			public void disconnect() {}
			public boolean usingProxy() { return false; }
		};
	}

	@Test
	public void anEmptyErrorReplyAndAnInvalidSessionTokenAreFailures() throws Exception {
		info.resetUserMessage();
		// A 503 reply with no error stream is still a failure, and the code appears in the
		// message.
		assertFalse(new CloudResponseHandler(info).handleNetworkResponse(reply(503, "")));
		assertTrue(info.getUserMessage().contains("(code 503)"));

		info.resetUserMessage();
		// A 200 reply whose succeeded flag is true is still refused when its jwt is malformed, and
		// the user is left logged out.
		assertFalse(new CloudResponseHandler(info).handleNetworkResponse(reply(200, "{\"succeeded\":true,\"result\":{\"jwt\":\"not.a-token\"}}")));
		assertTrue(info.getUserMessage().contains("(Error 1026)"));
		assertFalse(info.isLoggedIn());
	}
}
