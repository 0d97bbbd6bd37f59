package com.fensaza.envoyintegration.comms;

import static com.fensaza.cloudintegration.comms.CloudLoginPanelTest.onEdt;
import static com.fensaza.cloudintegration.comms.CloudLoginPanelTest.press;
import static com.fensaza.cloudintegration.comms.CloudLoginPanelTest.shown;
import static com.fensaza.cloudintegration.comms.CloudLoginPanelTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.cloudintegration.comms.CloudAuthInfo;

import standin.CloudTest;

public class EnvoyLoginDialogTest extends CloudTest {
	private final CloudAuthInfo info = CloudAuthInfo.getInstance();

	/** What the browser's login (EnvoyAPI.openLoginDialogIfNeeded) reads once the dialog closes. */
	private EnvoyLoginDialog signInWith(String user, String password) throws Exception {
		// The singleton outlives each dialog, so the message is cleared first to make the later
		// assertions see only this attempt's message.
		info.resetUserMessage();
		EnvoyLoginDialog dialog = onEdt(() -> new EnvoyLoginDialog());
		signIn(dialog, user, password);
		// An empty task on the event thread runs after the events that closing the dialog queued,
		// so isDisplayable is checked only after disposal.
		onEdt(() -> null); // the window events the closing posted
		assertFalse(dialog.isDisplayable());
		assertFalse(dialog.getCanceled());
		return dialog;
	}

	@Test
	public void signInSetsTheErrorCodeTheBrowserReadsAndOnlyCancelCancels() throws Exception {
		// Starting without a token means the hasBDRCToken check after the wrong password cannot
		// pass on a token left from earlier.
		EnvoyAPI.unsetBDRCToken();
		String url = System.getProperty("fjcloud.url");
		System.setProperty("fjcloud.url", "https://127.0.0.1:1/fjcloud");
		try {
			signInWith(EMAIL, PASSWORD);
		} finally {
			System.setProperty("fjcloud.url", url);
		}
		assertFalse(info.getCloudErrorCode() == null || info.getCloudErrorCode().isEmpty());
		assertTrue(info.getUserMessage().contains(AuthML.CANNOT_CONNECT_TO_CLOUD));

		signInWith(EMAIL, "wrong");
		assertEquals("401", info.getCloudErrorCode());
		assertTrue(info.getUserMessage().contains("password is incorrect"));
		// the dialog the browser opens again shows why
		assertTrue(shown(onEdt(() -> new EnvoyLoginDialog())).contains("password is incorrect"));
		assertFalse(EnvoyAPI.hasBDRCToken());

		signInWith(EMAIL, PASSWORD);
		assertNull(info.getCloudErrorCode());
		assertTrue(EnvoyAPI.hasBDRCToken());

		// Cancel must set getCanceled, unlike every signInWith call, which asserts it stays false.
		EnvoyLoginDialog cancelled = onEdt(() -> new EnvoyLoginDialog());
		onEdt(() -> press(cancelled, "Cancel"));
		assertTrue(cancelled.getCanceled());
		assertFalse(cancelled.isDisplayable());
	}
}
