/*
 * Drives CloudLoginDialog, CloudLoginPanel and EnvoyLoginDialog as a user does, running every
 * Swing call on the event thread through onEdt. The public helpers signIn, press and shown are
 * shared with other test classes. One test walks through a refused sign-in, an accepted one and
 * Demo Mode, all reading the shared CloudAuthInfo. The other checks that each of three dialogs
 * rejects blank fields without getting a JWT or a BDRC token.
 */
package com.fensaza.cloudintegration.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.fensaza.envoyintegration.comms.EnvoyLoginDialog;
import com.treestar.lib.gui.FJDialog;

import standin.CloudTest;

public class CloudLoginPanelTest extends CloudTest {
	private final CloudAuthInfo info = CloudAuthInfo.getInstance();

	/**
	 * Runs c with invokeAndWait and hands its result back through a one-element array, because a
	 * lambda cannot assign a local variable. A checked exception from c is wrapped in a
	 * RuntimeException, which invokeAndWait then reports as an InvocationTargetException.
	 */
	public static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	private static CloudLoginPanel panel(JDialog d) {
		// Relies on the login panel being the first component of the dialog's content pane; any
		// other layout fails the cast.
		return (CloudLoginPanel) d.getContentPane().getComponent(0);
	}

	/** Types the credentials and presses the panel's Sign In (helpers shared with EnvoyLoginDialogTest). */
	public static void signIn(JDialog d, String user, String password) throws Exception {
		CloudLoginPanel p = panel(d);
		onEdt(() -> {
			p.usernameField.setText(user);
			p.passwordField.setText(password);
			// doClick runs on the event thread, so the submit handler has finished before onEdt
			// returns.
			p.submitButton.doClick();
			return null;
		});
	}

	/** Presses the button of that text. */
	public static boolean press(Container c, String text) {
		// Depth-first search in component order: the first button whose text matches is clicked
		// and the search stops there; false means no button matched.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && press((Container) child, text))
				return true;
		}
		return false;
	}

	/** The texts of the dialog's message and link panes. */
	public static String shown(Container c) {
		StringBuilder sb = new StringBuilder();
		// Joins the text of every JEditorPane in component order, recursing into other containers;
		// a JEditorPane is tested first, so its own children are not searched.
		for (Component child : c.getComponents())
			sb.append(child instanceof JEditorPane ? ((JEditorPane) child).getText() : child instanceof Container ? shown((Container) child) : "");
		return sb.toString();
	}

	@Test
	public void signInIsRefusedWithItsMessageThenAcceptedAndDemoModeCloses() throws Exception {
		info.resetUserMessage();
		CloudLoginDialog dialog = onEdt(() -> new CloudLoginDialog(info));
		signIn(dialog, EMAIL, "wrong");
		// A refused sign-in closes the dialog, and the next dialog built from info shows the error
		// that info kept.
		assertFalse(dialog.isDisplayable());
		assertFalse(info.isLoggedIn());
		CloudLoginDialog again = onEdt(() -> new CloudLoginDialog(info));
		assertTrue(shown(again).contains("password is incorrect"));

		info.resetUserMessage();
		// Spaces around the email are trimmed, so the stored username equals EMAIL exactly.
		signIn(again, " " + EMAIL + " ", PASSWORD);
		assertTrue(info.isLoggedIn());
		assertEquals(EMAIL, info.getUsername());
		assertEquals("101", info.getUserUUID());
		// The accepted email is also written to Prefs.xml under the test home.
		assertTrue(Files.readString(new File(home, "prefs/Prefs.xml").toPath()).contains("userEmail=\"" + EMAIL + "\""));

		CloudLoginDialog demo = onEdt(() -> new CloudLoginDialog(info));
		onEdt(() -> press(demo, "Demo Mode"));
		assertFalse(demo.isDisplayable());
		assertTrue(info.isDemoMode());
		assertFalse(info.isLoggedIn());
		assertFalse(info.isAuthorized());

		// a panel made from the API, in a dialog of its own, closes it too
		FJDialog own = onEdt(() -> { FJDialog d = new FJDialog(); d.add(new CloudLoginPanel(new CloudAPI(null, info))); d.pack(); return d; });
		onEdt(() -> press(own, "Demo Mode"));
		assertFalse(own.isDisplayable());
	}

	@Test
	public void bothPanelsRefuseEmptyOrWhitespaceFields() throws Exception {
		// The token is unset first so that the per-case hasBDRCToken check shows no sign-in went
		// through.
		EnvoyAPI.unsetBDRCToken();
		JDialog[] dialogs = {onEdt(() -> new CloudLoginDialog(info)), onEdt(() -> new CloudLoginDialog()), onEdt(() -> new EnvoyLoginDialog())};
		// Each row holds user, password and expected text; whitespace-only input counts as empty,
		// and with both fields empty the user name error is the one shown.
		String[][] inputs = {{"", "", "user name is empty"}, {"  ", PASSWORD, "user name is empty"}, {EMAIL, " \t ", "password is empty"}};
		for (JDialog dialog : dialogs)
			for (String[] in : inputs) {
				// JWT and message are cleared before each case so that the assertions see only
				// this attempt.
				info.setJWT(null);
				onEdt(() -> { panel(dialog).setMessage(""); return null; });
				signIn(dialog, in[0], in[1]);
				// Unlike the refused sign-in above, a blank field leaves the dialog open.
				assertTrue(dialog.isDisplayable());
				assertTrue(shown(dialog).contains(in[2]));
				assertNull(info.getJWT());
				assertFalse(EnvoyAPI.hasBDRCToken());
			}
	}
}
