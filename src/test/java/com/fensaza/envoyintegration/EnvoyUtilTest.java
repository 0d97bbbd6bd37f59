/*
 * Saves workspaces through EnvoyUtil, reads the uploads back through EnvoyAPI, and reopens them,
 * checking the data references and the FJEnvoyPlugin element written into the workspace XML.
 * signIn installs a Workspace.serverPluginFactory that records, in opened, each workspace it
 * attaches a plug-in to, and the reopen checks read that field. Saves run as background tasks, so
 * awaitBackgroundTasks runs before the cloud is queried. The last test needs no server and checks
 * the path, reference and unpack-folder rules on objects built by hand.
 */
package com.fensaza.envoyintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.Test;

import com.fensaza.envoyintegration.browser.FEBState;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.fensaza.envoyintegration.plugin.FJEnvoyPlugin;
import com.treestar.fensaza.application.workspace.WSTaskExecutor;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.xml.SElement;

import standin.CloudTest;

/** Open and save through EnvoyUtil against the cloud stand-in, and EnvoyUtil's path and reference rules. */
public class EnvoyUtilTest extends CloudTest {
	/** The last workspace the host opened with the plug-in attached. */
	public static Workspace opened;

	/** Installs the host's plug-in loader, signs in and loads organization 1. */
	public static BDRCOrganization signIn() {
		// The factory stores the workspace before building the plug-in, so opened is set even for
		// workspaces opened deep inside EnvoyUtil.
		Workspace.serverPluginFactory = (elem, ws) -> {
			opened = (Workspace) ws;
			return new FJEnvoyPlugin(elem, ws);
		};
		// A sign-in is made only when no BDRC token is held, so repeated calls reuse the session.
		if (!EnvoyAPI.hasBDRCToken())
			assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
		FEBState.getInstance().fetchUserOrganizations();
		return new EnvoyAPI().updateOrganization("1");
	}

	/** Waits for the background saves the plug-in started. */
	public static void awaitBackgroundTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The latch counts down when WSTaskExecutor runs this task; the assertion fails if that
		// has not happened within 60 seconds.
		WSTaskExecutor.execute(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	/** A copy of a seed FCS file at the given place under the test home. */
	public static File localSample(String path) throws Exception {
		File file = new File(home, path);
		// mkdirs creates any missing parent folders, and REPLACE_EXISTING lets a path be reused
		// across tests.
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/cloud/seed/sample1.fcs").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** The cloud file at the folder path of the project or workflow, fresh from the cloud; null when missing. */
	public static EnvoyFile cloudFile(BDRCOrganization org, String holderId, String folder, String name) {
		EnvoyAPI api = new EnvoyAPI();
		// holderId is treated as a project when the organization knows one by that id, otherwise
		// as a workflow, and the holder is refreshed from the cloud either way.
		AbstractEnvoyObject holder = org.findProjectWithId(holderId) != null ? api.updateProject(org, holderId, true) : api.updateWorkflow(org, holderId, true);
		// A folder path that does not exist gives a null holder, and the method then returns null.
		holder = org.findFileHolderAlongPath(holder, folder);
		if (holder != null)
			for (EnvoyFile f : holder.getFiles())
				if (f.getName().equals(name))
					return f;
		return null;
	}

	public static String dataRef(Workspace ws) {
		// Reads the uri of the first sample's DataSet; a missing element along the way throws.
		return ws.getElement().getChild("SampleList").getChild("Sample").getChild("DataSet").getString("uri");
	}

	@Test
	public void aSavedWorkspaceReopensFromTheCloudWithCloudReferences() throws Exception {
		BDRCOrganization org = signIn();
		Workspace ws = new Workspace(new File(home, "analysis.wsp"));
		ws.getSampleMgr().addSample(localSample("local/local1.fcs"));
		// The workspace goes to folder "Run 1" of holder 22, as the lookups below expect.
		EnvoyUtil.getInstance().saveToEnvoy(ws, "analysis.wsp", "Run 1", "11", "1", "22");
		awaitBackgroundTasks();

		EnvoyFile data = cloudFile(org, "22", "Run 1", "local1.fcs");
		assertNotNull("data file uploaded", data);
		String ref = EnvoyUtil.getInstance().createEnvoyFileRefFromFile(data);
		// After the save, the workspace's data uri is the envoyref of the uploaded file rather
		// than its local path.
		assertEquals(ref, dataRef(ws));
		EnvoyFile saved = cloudFile(org, "22", "Run 1", "analysis.wsp");
		assertEquals(saved.getId(), ws.getElement().getChild("Servers").getChild("FJEnvoyPlugin").getChild("EnvoyFile").getString("id"));

		// opened is cleared so that assertNotNull proves the reopen went through the factory.
		opened = null;
		EnvoyUtil.getInstance().openWorkspaceFromEnvoy(saved, false);
		assertNotNull(opened);
		assertEquals(ref, dataRef(opened));
		SElement link = opened.getElement().getChild("Servers").getChild("FJEnvoyPlugin").getChild("EnvoyFile");
		assertEquals(saved.getId(), link.getString("id"));
		assertEquals("22", link.getString("parentId"));
		// The reopened workspace's plug-in folder is the unpack folder worked out for the file its
		// element names.
		assertEquals(EnvoyUtil.getInstance().getUnpackFolder(new SimpleEnvoyFile(link), opened).getAbsolutePath(), opened.getPluginFolder());

		// a project's workflow holds the workspace at its top level
		Workspace ws2 = new Workspace(new File(home, "flow.wsp"));
		ws2.getSampleMgr().addSample(localSample("local/local2.fcs"));
		// An empty folder string places the workspace at the top of workflow 31.
		EnvoyUtil.getInstance().saveToEnvoy(ws2, "flow.wsp", "", "11", "1", "31");
		awaitBackgroundTasks();
		EnvoyFile flow = cloudFile(org, "31", "", "flow.wsp");
		assertNotNull(flow);
		assertEquals(EnvoyUtil.getInstance().createEnvoyFileRefFromFile(cloudFile(org, "31", "", "local2.fcs")), dataRef(ws2));
		assertEquals(flow.getId(), ws2.getElement().getChild("Servers").getChild("FJEnvoyPlugin").getChild("EnvoyFile").getString("id"));
	}

	@Test
	public void anAcsWorkspaceFromTheCloudOpens() throws Exception {
		BDRCOrganization org = signIn();
		Workspace ws = new Workspace(new File(home, "old.wsp"));
		ws.getSampleMgr().addSample(localSample("local/acs1.fcs"));
		// doSaveACS writes old.acs into the test home, where the upload below reads it.
		ws.getDoc().doSaveACS();
		assertTrue(new EnvoyAPI().uploadFile(new File(home, "old.acs"), "old.acs", "overwrite", "11", "1", "21", false, false).success);

		EnvoyUtil.getInstance().openWorkspaceFromEnvoy(cloudFile(org, "21", "", "old.acs"), false);
		String[] title = new String[1];
		// The window title is read on the event thread.
		SwingUtilities.invokeAndWait(() -> title[0] = ApplicationInfo.getApplication().getWindow().getTitle());
		assertEquals("old.acs", title[0]);
	}

	private static JSONObject json(String id, String name, String type, String parentId) {
		return new JSONObject().put("id", id).put("name", name).put("type", type).put("parentId", parentId);
	}

	@Test
	public void pathReferenceAndUnpackFolderRules() throws Exception {
		EnvoyProject project = new EnvoyProject(json("21", "Project A", "project", null), "11", "1");
		EnvoyFolder a = new EnvoyFolder(json("f1", "a", "folder", null), "11", "1");
		EnvoyFolder b = new EnvoyFolder(json("f2", "b", "folder", null), "11", "1");
		EnvoyFile file = new EnvoyFile(json("7", "my data #1.fcs", "file", null), "11", "1");
		a.setParent(project);
		b.setParent(a);
		file.setParent(b);
		// The path joins the folder names below the project, leaving the project out, so b gives
		// "a/b"; the project itself and null both give "".
		assertEquals("a/b", EnvoyUtil.getEnvoyPath(b));
		assertEquals("a", EnvoyUtil.getEnvoyPath(a));
		assertEquals("", EnvoyUtil.getEnvoyPath(project));
		assertEquals("", EnvoyUtil.getEnvoyPath(null));

		// the holder comes from the parentId, else from the first ancestor that is not a folder
		assertEquals("envoyref://1/21/7/my%20data%20%231.fcs", EnvoyUtil.getInstance().createEnvoyFileRefFromFile(file));
		EnvoyFile inWorkflow = new EnvoyFile(json("8", "x.fcs", "file", "32"), "11", "1");
		// A file with parentId 32 uses it directly as the holder.
		assertEquals("envoyref://1/32/8/x.fcs", EnvoyUtil.getInstance().createEnvoyFileRefFromFile(inWorkflow));

		File workspaces = new File(home, "temp/BDRC/Workspaces");
		// The cloud unpack folder is Workspaces/1/21/ followed by the name without its last
		// extension, so plan.v2.wsp gives plan.v2, and the folder is created.
		File cloud = EnvoyUtil.getInstance().getUnpackFolder(new SimpleEnvoyFile("9", "plan.v2.wsp", "11", "1", "21"), null);
		assertEquals(new File(workspaces, "1/21/plan.v2").getAbsolutePath(), cloud.getAbsolutePath());
		assertTrue(cloud.isDirectory());
		// With no cloud file, the local workspace's folder is Workspaces/Local/ followed by its
		// name without .wsp.
		File local = EnvoyUtil.getInstance().getUnpackFolder(null, new Workspace(new File(home, "mine.wsp")));
		assertEquals(new File(workspaces, "Local/mine").getAbsolutePath(), local.getAbsolutePath());
		assertTrue(local.isDirectory());
		File unsafe = EnvoyUtil.getInstance().getUnpackFolder(new SimpleEnvoyFile("9", "../x:y.wsp", "11", "1", "21"), null);
		// In "../x:y.wsp" the slash and the colon both become underscores, giving ".._x_y", which
		// stays inside the 1/21 folder.
		assertEquals(new File(workspaces, "1/21/.._x_y").getAbsolutePath(), unsafe.getAbsolutePath());
	}
}
