/*
 * Drives FEB, the cloud browser, on the event thread through helpers from FEBTest, and checks what
 * New Folder and Delete change both on screen and on the server. signIn runs once with a fresh
 * BDRC token, and clearSelections applies FEBTest's reset before each test. pressAndAnswer presses
 * a button, answers the modal dialog it opens and waits for the press to finish. Each test then
 * reloads organization 1 through EnvoyAPI to see what actually reached the server.
 */
package com.fensaza.envoyintegration.browser;

import static com.fensaza.envoyintegration.browser.FEBTest.click;
import static com.fensaza.envoyintegration.browser.FEBTest.crumbs;
import static com.fensaza.envoyintegration.browser.FEBTest.dialogOtherThan;
import static com.fensaza.envoyintegration.browser.FEBTest.find;
import static com.fensaza.envoyintegration.browser.FEBTest.get;
import static com.fensaza.envoyintegration.browser.FEBTest.names;
import static com.fensaza.envoyintegration.browser.FEBTest.onEDT;
import static com.fensaza.envoyintegration.browser.FEBTest.open;
import static com.fensaza.envoyintegration.browser.FEBTest.select;
import static com.fensaza.envoyintegration.browser.FEBTest.shown;
import static com.fensaza.envoyintegration.browser.FEBTest.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.comms.EnvoyAPI;

import standin.CloudTest;

/** New Folder and Delete in the cloud browser, answering their dialogs as a user does. */
public class FEBEditTest extends CloudTest {

	@BeforeClass
	public static void signIn() {
		// The token is unset so that the login below is actually performed.
		EnvoyAPI.unsetBDRCToken();
		assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
	}

	@Before
	public void clearSelections() {
		new FEBTest().clearSelections();
	}

	/** Presses the button, answers the modal dialog it opens with the named button, and waits for the press to finish. */
	static void pressAndAnswer(AbstractButton button, String answer, String newFolderName) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The click is queued with invokeLater rather than run through onEDT, because the modal
		// dialog it opens blocks until answered; the latch counts down in finally even if the
		// click throws.
		SwingUtilities.invokeLater(() -> {
			try {
				button.doClick();
			} finally {
				done.countDown();
			}
		});
		Dialog dialog = dialogOtherThan(null);
		onEDT(() -> {
			if (newFolderName != null)
				find(dialog, JTextField.class, f -> true).setText(newFolderName);
			find(dialog, AbstractButton.class, b -> answer.equals(b.getText())).doClick();
		});
		// A press that has not returned within 30 seconds fails the test.
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void aNewFolderIsShownButMadeInTheCloudOnlyByASave() throws Exception {
		FEB[] feb = new FEB[1];
		onEDT(() -> {
			feb[0] = open(workspace("new.wsp"), EnvoyDialogStatesEnum.Save);
			select(feb[0], "mProjects", "Project A");
		});
		pressAndAnswer(get(feb[0], "addNewFolderButton"), "Save", "Run 1");
		onEDT(() -> {
			// The new folder is entered at once: the crumbs show "Run 1/" and its list is empty.
			assertEquals(Arrays.asList("Run 1/"), crumbs(feb[0]));
			assertEquals(Arrays.asList(), shown(feb[0], "mFilesAndFolders"));
			// After the list's first widget is clicked, "Run 1" appears among the entries.
			click(((ListSelectionPanelForEnvoy<?>) get(feb[0], "mFilesAndFolders")).getAllWidgets()[0]);
			assertTrue(shown(feb[0], "mFilesAndFolders").contains("Run 1"));
			click(get(feb[0], "cancelButton"));
		});
		BDRCOrganization org = new EnvoyAPI().updateOrganization("1");
		List<String> inCloud = names(new EnvoyAPI().updateProject(org, "21", true).getFilesAndFolders());
		// The server lists Panel 1 but not Run 1, so the folder was not created in the cloud
		// without a save.
		assertTrue(inCloud.toString(), inCloud.contains("Panel 1") && !inCloud.contains("Run 1"));
	}

	@Test
	public void deleteRemovesTheFileWorkflowAndProjectOnlyWhenConfirmed() throws Exception {
		FEBState.getInstance().fetchUserOrganizations();
		new EnvoyAPI().updateOrganization("1");
		// Uploading to "Old/sample4.fcs" in project 22 gives Project B the folder Old used by the
		// last delete.
		assertTrue(new EnvoyAPI().uploadFile(new File("stubs/cloud/seed/sample4.fcs"), "Old/sample4.fcs", "overwrite", "11", "1", "22", null));
		FEB[] feb = new FEB[1];
		onEDT(() -> {
			feb[0] = open(workspace("del.wsp"), EnvoyDialogStatesEnum.Add);
			select(feb[0], "mProjects", "Project A");
			select(feb[0], "mFilesAndFolders", "sample1.fcs");
			// headless, the confirmation answers its default: no
			((AbstractButton) get(feb[0], "deleteButton")).doClick();
			// sample1.fcs is still listed after the declined confirmation.
			assertTrue(shown(feb[0], "mFilesAndFolders").contains("sample1.fcs"));
		});
		// Headless mode is turned off so that the confirmation dialog appears and can be answered;
		// finally turns it back on.
		System.setProperty("fensaza.headless", "false");
		try {
			pressAndAnswer(get(feb[0], "deleteButton"), "Yes", null);
			onEDT(() -> {
				assertFalse(shown(feb[0], "mFilesAndFolders").contains("sample1.fcs"));
				select(feb[0], "mWorkflows", "Gating run");
			});
			pressAndAnswer(get(feb[0], "deleteButton"), "Yes", null);
			onEDT(() -> {
				// Deleting Gating run leaves the workflow list empty.
				assertEquals(Arrays.asList(), shown(feb[0], "mWorkflows"));
				select(feb[0], "mProjects", "Project B");
				// with a folder chosen, the project is the one deleted
				select(feb[0], "mFilesAndFolders", "Old");
			});
			pressAndAnswer(get(feb[0], "deleteButton"), "Yes", null);
		} finally {
			System.setProperty("fensaza.headless", "true");
		}
		onEDT(() -> {
			// Only Project A is left after Project B is deleted.
			assertEquals(Arrays.asList("Project A"), shown(feb[0], "mProjects"));
			click(get(feb[0], "cancelButton"));
		});
		BDRCOrganization org = new EnvoyAPI().updateOrganization("1");
		// The reloaded organization confirms all three deletions on the server: Project B and
		// workflow 31 are gone, and Project A no longer lists sample1.fcs.
		assertEquals(Arrays.asList("Project A"), names(org.getProjects()));
		assertNull(org.findWorkflowWithId("31"));
		assertFalse(names(new EnvoyAPI().updateProject(org, "21", true).getFiles()).contains("sample1.fcs"));
	}
}
