/*
 * Opens the cloud browser window (FEB) through FEBController in each of its modes and drives it as
 * a user would: it reads and selects rows of its private tables by reflection, sends mouse events,
 * and checks what lands in the workspace or in the Diva dialogs. The class setup signs in through
 * the dialog the first opening shows, then uploads an experiment file and a workspace file that
 * later tests rely on. Every Swing action runs through onEDT, which waits for the event thread and
 * rethrows its failure, and each test starts with the shared FEBState selection cleared.
 */
package com.fensaza.envoyintegration.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensaza.diva.ExportDivaDialog;
import com.fensaza.diva.ImportDivaDialog;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.gui.text.FJTextField;

import standin.CloudTest;

/** The cloud browser's jobs, driven through its lists and buttons against the cloud stand-in. */
public class FEBTest extends CloudTest {

	/**
	 * A Runnable that may throw checked exceptions, so test steps can call the reflection helpers
	 * directly.
	 */
	interface Step {
		void run() throws Exception;
	}

	static {
		// made before any window shows: made first on the event thread it can deadlock with the X toolkit thread
		new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false);
	}

	/** Runs the step on the event thread and waits for it, a minute at most. */
	static void onEDT(Step step) throws Exception {
		// A one-element array so the lambda can hand its failure back to the waiting thread.
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				step.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		// The latch is counted down in finally, so a step that throws still releases the wait;
		// only a step that hangs hits the timeout.
		assertTrue("event thread step timed out", done.await(60, TimeUnit.SECONDS));
		// Exceptions are rethrown as they are and anything else is an Error, so the test fails
		// with the step's own failure rather than a wrapper.
		if (failure[0] instanceof Exception)
			throw (Exception) failure[0];
		if (failure[0] != null)
			throw (Error) failure[0];
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		// Walks up the class chain because getDeclaredField sees only fields declared on that
		// exact class; the first class declaring the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new NoSuchFieldException(name);
	}

	/** The names shown in a list of the browser. */
	static List<String> shown(FEB feb, String list) throws Exception {
		// Each browser list is a component holding its rows in a private JTable field mItems;
		// column 0 is taken as the shown name.
		JTable table = get(get(feb, list), "mItems");
		List<String> names = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++)
			names.add(String.valueOf(table.getValueAt(row, 0)));
		return names;
	}

	/** Selects the named rows of a list, as a user's clicks do. */
	static void select(FEB feb, String list, String... names) throws Exception {
		JTable table = get(get(feb, list), "mItems");
		// Clearing first makes the result exactly the named rows, like a plain click followed by
		// Ctrl-clicks in the order given.
		table.clearSelection();
		for (String name : names) {
			int row = shown(feb, list).indexOf(name);
			// Fails with the current list in the message when a name is not shown.
			assertTrue(name + " in " + shown(feb, list), row >= 0);
			table.addRowSelectionInterval(row, row);
		}
	}

	static void doubleClick(FEB feb, String name) throws Exception {
		select(feb, "mFilesAndFolders", name);
		JTable table = get(get(feb, "mFilesAndFolders"), "mItems");
		// A press with click count 2 is the double click that opens a folder; the row is selected
		// first so the table knows which one.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
	}

	static void click(Component c) {
		// A single button-1 click sent straight to the component, without going through the event
		// queue.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	static List<String> crumbs(FEB feb) throws Exception {
		List<String> texts = new ArrayList<>();
		// The list's widgets are breadcrumb labels of the folders opened, e.g. "Panel 1/" after
		// opening Panel 1.
		for (Component c : ((ListSelectionPanelForEnvoy<?>) get(feb, "mFilesAndFolders")).getAllWidgets())
			texts.add(((JLabel) c).getText());
		return texts;
	}

	static FEB open(Workspace ws, EnvoyDialogStatesEnum mode) throws Exception {
		FEBController controller = new FEBController(ws);
		controller.open(mode);
		return controller.getFrame();
	}

	static Workspace workspace(String name) throws Exception {
		// Each workspace lives in its own new temporary directory under home, so tests never share
		// workspace files.
		return new Workspace(new File(Files.createTempDirectory(home.toPath(), "ws").toFile(), name));
	}

	/** The modal dialog showing now other than the one given, waited for. */
	static Dialog dialogOtherThan(Dialog seen) throws Exception {
		// Polls every 50 ms up to 300 times, about 15 seconds, for a showing modal dialog other
		// than the given one; null accepts any.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w != seen && w.isShowing() && ((Dialog) w).isModal())
					return (Dialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog shown");
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			// Depth-first: a child is tested before its descendants and the first match in
			// component order is returned.
			T found = child instanceof Container ? find((Container) child, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types the credentials into the sign-in dialog and presses Sign In. */
	static void signIn(Dialog dialog, String password) throws Exception {
		onEDT(() -> {
			// The email field is the text field that is not the password field, since
			// JPasswordField is itself a JTextField.
			find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(EMAIL);
			find(dialog, JPasswordField.class, f -> true).setText(password);
			find(dialog, AbstractButton.class, b -> "Sign In".equals(b.getText())).doClick();
		});
	}

	/** The first opening of the browser asks for the sign-in: a wrong password is refused with its message, the right one opens it. */
	@BeforeClass
	public static void signInThroughTheBrowser() throws Exception {
		FEB[] feb = new FEB[1];
		CountDownLatch opened = new CountDownLatch(1);
		// Uses invokeLater rather than onEDT because opening blocks on the modal sign-in dialog,
		// and this thread must stay free to fill it in.
		SwingUtilities.invokeLater(() -> {
			try {
				FEBController controller = new FEBController(workspace("first.wsp"));
				controller.open(EnvoyDialogStatesEnum.Open);
				feb[0] = controller.getFrame();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				opened.countDown();
			}
		});
		// The first modal dialog is the sign-in; after the wrong password a second dialog with the
		// error text appears.
		Dialog first = dialogOtherThan(null);
		signIn(first, "wrong");
		Dialog again = dialogOtherThan(first);
		onEDT(() -> assertNotNull(find(again, JEditorPane.class, f -> f.getText().contains("username and/or password is incorrect"))));
		signIn(again, PASSWORD);
		// The open call returns only after the right password, which is when the latch counts
		// down.
		assertTrue(opened.await(30, TimeUnit.SECONDS));
		assertTrue(EnvoyAPI.hasBDRCToken());
		onEDT(() -> {
			assertEquals(Arrays.asList("Project A", "Project B"), shown(feb[0], "mProjects"));
			click(get(feb[0], "cancelButton"));
		});

		// Writes an experiment file and a workspace file and uploads them to project 21 (Project
		// A), the first into its Panel 1 folder, so the Diva and Open mode tests find them; the
		// project is then reloaded to list them.
		File xml = new File(home, "exp/Experiment 1.xml");
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), "<Experiment name=\"Experiment 1\"/>".getBytes("UTF-8"));
		FEBState.getInstance().fetchUserOrganizations();
		BDRCOrganization org = new EnvoyAPI().updateOrganization("1");
		assertTrue(new EnvoyAPI().uploadFile(xml, "Panel 1/Experiment 1.xml", "overwrite", "11", "1", "21", null));
		File plan = new File(home, "exp/Plan.WSP");
		Files.write(plan.toPath(), "<Workspace/>".getBytes("UTF-8"));
		assertTrue(new EnvoyAPI().uploadFile(plan, "Plan.WSP", "overwrite", "11", "1", "21", null));
		new EnvoyAPI().updateProject(org, "21", true);
	}

	/** No selection left over from the test before. */
	@Before
	public void clearSelections() {
		// FEBState is one instance shared by all tests, so selections left by an earlier test
		// would change what the lists show.
		FEBState.getInstance().setSelectedOrganization(null);
		// The setters are called with false, the form that FEBStateTest shows changes the
		// selection without an event.
		FEBState.getInstance().setSelectedProject(null, false);
		FEBState.getInstance().setSelectedWorkflow(null, false);
		FEBState.getInstance().setSelectedFileOrFolder(null, false);
	}

	@Test
	public void browsingListsTheChosenContentsAndGoesBack() throws Exception {
		onEDT(() -> {
			FEB feb = open(workspace("a.wsp"), EnvoyDialogStatesEnum.Add);
			JComboBox<?> orgs = get(feb, "mOrganizations");
			assertEquals("Demo Lab", String.valueOf(orgs.getItemAt(0)));
			// Selecting the organization fills the project list but leaves workflows empty until a
			// project is chosen.
			orgs.setSelectedIndex(0);
			assertEquals(Arrays.asList("Project A", "Project B"), shown(feb, "mProjects"));
			assertEquals(Arrays.asList(), shown(feb, "mWorkflows"));

			select(feb, "mProjects", "Project A");
			assertEquals(Arrays.asList("Gating run"), shown(feb, "mWorkflows"));
			// With only a project chosen the files list shows its folder and all its top-level
			// files, including sample2.fcs which also belongs to the workflow.
			assertEquals(Arrays.asList("Panel 1", "sample1.fcs", "sample2.fcs", "sample3.fcs"), shown(feb, "mFilesAndFolders"));
			select(feb, "mWorkflows", "Gating run");
			// Choosing the workflow narrows the list to the workflow's own file.
			assertEquals(Arrays.asList("sample2.fcs"), shown(feb, "mFilesAndFolders"));

			// Switching away and back returns the file list to the project's top level before the
			// folder is opened.
			select(feb, "mProjects", "Project B");
			select(feb, "mProjects", "Project A");
			doubleClick(feb, "Panel 1");
			assertEquals(Arrays.asList("Experiment 1.xml", "sample4.fcs"), shown(feb, "mFilesAndFolders"));
			assertEquals(Arrays.asList("Panel 1/"), crumbs(feb));
			// Clicking the first breadcrumb goes back to the project's top level and removes the
			// crumb.
			click(((ListSelectionPanelForEnvoy<?>) get(feb, "mFilesAndFolders")).getAllWidgets()[0]);
			assertEquals(Arrays.asList(), crumbs(feb));
			assertEquals(Arrays.asList("Panel 1", "sample1.fcs", "sample2.fcs", "sample3.fcs"), shown(feb, "mFilesAndFolders"));

			FJTextField search = get(get(feb, "mFilesAndFolders"), "mSearchField");
			assertTrue(search instanceof EnvoySearchField);
			// Of the four names only sample2.fcs contains "2", and only it stays shown.
			search.setText("2");
			assertEquals(Arrays.asList("sample2.fcs"), shown(feb, "mFilesAndFolders"));
			click(get(feb, "cancelButton"));
			// Cancel disposes the window, so it is no longer displayable.
			assertFalse(feb.isDisplayable());
		});
	}

	static List<String> names(List<? extends AbstractEnvoyObject> objects) {
		List<String> names = new ArrayList<>();
		for (AbstractEnvoyObject o : objects)
			names.add(o.getName());
		return names;
	}

	/**
	 * Pairs each sample's name with the uri of its DataSet child element, so a failing match shows
	 * both.
	 */
	static List<String> sampleUris(Workspace ws) {
		List<String> uris = new ArrayList<>();
		for (Sample s : ws.getSampleMgr().getSamples())
			uris.add(s + " " + s.getElement().getChild("DataSet").getString("uri"));
		return uris;
	}

	@Test
	public void addAndBrowserModesAddTheChosenFilesAsSamples() throws Exception {
		Workspace added = workspace("add.wsp");
		Workspace browsed = workspace("browse.wsp");
		onEDT(() -> {
			FEB feb = open(added, EnvoyDialogStatesEnum.Add);
			select(feb, "mProjects", "Project A");
			// picked upwards, as a Ctrl+click above the first pick
			select(feb, "mFilesAndFolders", "sample1.fcs", "Panel 1");
			// The folder Panel 1 stands in the name field for its file sample4.fcs, which comes
			// first here, ahead of sample1.fcs.
			assertEquals("sample4.fcs, sample1.fcs", ((FJTextField) get(feb, "mFileNameField")).getText());
			click(get(feb, "successButton"));
			assertFalse(feb.isDisplayable());

			// Browser mode is confirmed with only a project chosen, and adds the project's
			// top-level files.
			feb = open(browsed, EnvoyDialogStatesEnum.Browser);
			select(feb, "mProjects", "Project A");
			click(get(feb, "successButton"));
		});
		List<String> uris = sampleUris(added);
		assertEquals(2, uris.size());
		assertTrue(uris.get(0), uris.get(0).matches("sample4\\.fcs envoyref://1/21/\\S+/sample4\\.fcs"));
		assertTrue(uris.get(1), uris.get(1).matches("sample1\\.fcs envoyref://1/21/\\S+/sample1\\.fcs"));
		uris = sampleUris(browsed);
		// Only the three top-level files are added; sample4.fcs inside Panel 1 is not.
		assertEquals(3, uris.size());
		for (int i = 0; i < 3; i++)
			assertTrue(uris.get(i), uris.get(i).matches("sample" + (i + 1) + "\\.fcs envoyref://1/21/\\S+/sample" + (i + 1) + "\\.fcs"));
	}

	@Test
	public void divaModesHandTheChosenExperimentToTheDivaDialogs() throws Exception {
		Workspace ws = workspace("diva.wsp");
		onEDT(() -> {
			FEB feb = open(ws, EnvoyDialogStatesEnum.ImportDiva);
			select(feb, "mProjects", "Project A");
			// ImportDiva accepts the folder: the success action brings its experiment file to a
			// local path shown in the import dialog, holding the bytes uploaded in the class
			// setup.
			select(feb, "mFilesAndFolders", "Panel 1");
			click(get(feb, "successButton"));
			File local = new File(((JLabel) get(ImportDivaDialog.getImportDivaDialog(ws), "fileLabel")).getText());
			assertEquals("<Experiment name=\"Experiment 1\"/>", new String(Files.readAllBytes(local.toPath()), "UTF-8"));

			feb = open(ws, EnvoyDialogStatesEnum.ExportImportFileDiva);
			select(feb, "mProjects", "Project A");
			doubleClick(feb, "Panel 1");
			select(feb, "mFilesAndFolders", "Experiment 1.xml");
			click(get(feb, "successButton"));
			// The folder mode below is checked on this same dialog object, so both export choices
			// land on the one export dialog for the workspace.
			ExportDivaDialog export = ExportDivaDialog.getExportDivaDialog(ws);
			assertEquals("Experiment 1.xml", ((JLabel) get(export, "fileLabel")).getText());

			feb = open(ws, EnvoyDialogStatesEnum.ExportFolderDiva);
			select(feb, "mProjects", "Project A");
			doubleClick(feb, "Panel 1");
			click(get(feb, "successButton"));
			// The folder is given relative to the organization, as project name then folder name.
			assertEquals("Project A/Panel 1", ((JLabel) get(export, "folderLabel")).getText());
		});
	}

	static boolean canSucceed(FEB feb) throws Exception {
		// The success control is a JLabel, so its enabled state is what decides whether it acts.
		return ((JLabel) get(feb, "successButton")).isEnabled();
	}

	@Test
	public void eachModeEnablesItsActionOnlyForAChoiceItCanUse() throws Exception {
		onEDT(() -> {
			FEB feb = open(workspace("rules.wsp"), EnvoyDialogStatesEnum.Open);
			select(feb, "mProjects", "Project A");
			// Open mode lists only the folder and the workspace file, without the fcs files that
			// Add mode shows.
			assertEquals(Arrays.asList("Panel 1", "Plan.WSP"), shown(feb, "mFilesAndFolders"));
			select(feb, "mFilesAndFolders", "Panel 1");
			// A folder cannot be opened as a workspace; the .WSP file can.
			assertFalse(canSucceed(feb));
			select(feb, "mFilesAndFolders", "Plan.WSP");
			assertTrue(canSucceed(feb));
			click(get(feb, "cancelButton"));

			feb = open(workspace("rules.wsp"), EnvoyDialogStatesEnum.Add);
			select(feb, "mProjects", "Project A");
			// Add mode has nothing to add until a file or folder is chosen; with the folder chosen
			// the count label shows 1.
			assertFalse(canSucceed(feb));
			select(feb, "mFilesAndFolders", "Panel 1");
			assertTrue(canSucceed(feb));
			assertEquals("1", ((JLabel) get(feb, "fileCountLabel")).getText());
			click(get(feb, "cancelButton"));

			feb = open(workspace("rules.wsp"), EnvoyDialogStatesEnum.ImportDiva);
			select(feb, "mProjects", "Project A");
			// ImportDiva shows only the folder at top level; with nothing chosen the action stays
			// off, and inside the folder the .xml file enables it.
			assertEquals(Arrays.asList("Panel 1"), shown(feb, "mFilesAndFolders"));
			assertFalse(canSucceed(feb));
			doubleClick(feb, "Panel 1");
			select(feb, "mFilesAndFolders", "Experiment 1.xml");
			assertTrue(canSucceed(feb));
			click(get(feb, "cancelButton"));
		});
		// isFcsFile accepts .fcs in any case and numeric extensions such as .001, but not a bare
		// extension with no name, other extensions or .WSP.
		assertTrue(FEB.isFcsFile("A.FCS") && FEB.isFcsFile("sample.001"));
		assertFalse(FEB.isFcsFile(".001") || FEB.isFcsFile("sample.txt") || FEB.isFcsFile("Plan.WSP"));
	}
}
