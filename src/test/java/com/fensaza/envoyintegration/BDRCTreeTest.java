/*
 * Loads organization 1 and Project A through EnvoyAPI and FEBState, then checks the tree built
 * from the server's answers. addOlderUploads runs once before all tests: it stops the server,
 * rewrites its state.json with the extra uploads and the Gates folder, restarts it on a new port
 * and signs in. Each test reloads Project A through loadProjectA, which sets the static
 * AuthML.displayDuplicateFiles flag, and hideDuplicates clears that flag after each test. Lookups
 * go through the organization that FEBState holds.
 */
package com.fensaza.envoyintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.browser.FEBState;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.lib.xml.SElement;

import standin.CloudServer;
import standin.CloudTest;

/**
 * The cloud tree EnvoyAPI builds from the server's answers: where files go, same-named files, lookups, and the
 * workspace's <EnvoyFile> element. The cloud holds an older upload of sample1.fcs (id 900) beside the newer one in
 * Project A, and an older sample4.fcs (id 901) in its folder "Panel 1", which holds the folder "Gates" (id 902).
 */
public class BDRCTreeTest extends CloudTest {
	/**
	 * The completed_at time given to the added copies, marking them as the older uploads of their
	 * names.
	 */
	private static final String OLD = "2020-01-01T00:00:00Z";

	@BeforeClass
	public static void addOlderUploads() throws Exception {
		// The server is stopped before its state file is edited and started again afterwards, so
		// that it reads the new records.
		server.stop();
		File cloud = new File(home, "cloud");
		File stateFile = new File(cloud, "state.json");
		JSONObject db = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
		JSONArray files = db.getJSONArray("files");
		JSONObject sample1 = null, sample4 = null;
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			// sample1 is taken only from project 21, while sample4 is matched by name alone, with
			// the last match kept; if either is missing, the copies below throw.
			if (f.optInt("project_id") == 21 && f.getString("filename").equals("sample1.fcs"))
				sample1 = f;
			if (f.getString("filename").equals("sample4.fcs"))
				sample4 = f;
		}
		// The copies are made by parsing the record's text, so the seed records in files keep
		// their own ids.
		JSONObject older1 = new JSONObject(sample1.toString()).put("id", 900).put("completed_at", OLD);
		JSONObject older4 = new JSONObject(sample4.toString()).put("id", 901).put("completed_at", OLD);
		// Record 903 is a copy of sample4 renamed gated.fcs and placed in folder 902.
		JSONObject inGates = new JSONObject(sample4.toString()).put("id", 903).put("filename", "gated.fcs").put("folder_id", 902);
		JSONArray reordered = new JSONArray().put(older1);	// the older one is listed first here, last in the folder
		for (int i = 0; i < files.length(); i++)
			reordered.put(files.get(i));
		db.put("files", reordered.put(older4).put(inGates));
		// Gates gets sample4's folder as its parent, which the tests see as "Panel 1".
		db.getJSONArray("folders").put(new JSONObject().put("id", 902).put("name", "Gates").put("project_id", 21)
				.put("parent_id", sample4.get("folder_id")).put("created_at", OLD));
		// Each added id gets a copy of sample1's stored content, so every record has a file behind
		// it.
		for (String id : new String[] {"900", "901", "903"})
			Files.copy(new File(cloud, "files/" + sample1.get("id")).toPath(), new File(cloud, "files/" + id).toPath());
		Files.write(stateFile.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server take any free port, so both service URLs are set again to that
		// port.
		server = CloudServer.start(0, cloud, EMAIL, PASSWORD, "10.10.0");
		System.setProperty("bdrc.url", "https://127.0.0.1:" + server.getPort() + "/bdrc");
		System.setProperty("fjcloud.url", "https://127.0.0.1:" + server.getPort() + "/fjcloud");
		assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
	}

	@After
	public void hideDuplicates() {
		// The flag is static, so it is reset after each test to keep a test that shows duplicates
		// from affecting the next.
		AuthML.displayDuplicateFiles = false;
	}

	private static List<String> ids(List<? extends AbstractEnvoyObject> objects) {
		List<String> ids = new ArrayList<>();
		for (AbstractEnvoyObject o : objects)
			ids.add(o.getId());
		return ids;
	}

	private static List<String> names(List<? extends AbstractEnvoyObject> objects) {
		List<String> names = new ArrayList<>();
		for (AbstractEnvoyObject o : objects)
			names.add(o.getName());
		return names;
	}

	/** Project A loaded afresh, with or without the duplicates. */
	private static EnvoyProject loadProjectA(boolean displayDuplicates) {
		AuthML.displayDuplicateFiles = displayDuplicates;
		// Organizations are fetched into FEBState first; org() later finds organization 1 there.
		FEBState.getInstance().fetchUserOrganizations();
		BDRCOrganization org = new EnvoyAPI().updateOrganization("1");
		return new EnvoyAPI().updateProject(org, "21", true);
	}

	private static BDRCOrganization org() {
		return FEBState.getInstance().findOrganization("1");
	}

	@Test
	public void sameNamedFilesKeepOnlyTheNewestUnlessDuplicatesAreDisplayed() {
		EnvoyProject project = loadProjectA(false);
		AbstractEnvoyObject panel = org().findFileHolderAlongPath(project, "Panel 1");
		// With duplicates hidden, only one sample1.fcs is listed and the older id 900 is not among
		// them.
		assertEquals(1, project.getFiles().stream().filter(f -> f.getName().equals("sample1.fcs")).count());
		assertFalse(ids(project.getFiles()).contains("900"));
		assertEquals(1, panel.getFiles().size());
		// Panel 1 also lists one file, which is not the older 901.
		assertNotEquals("901", panel.getFiles().get(0).getId());

		project = loadProjectA(true);
		panel = org().findFileHolderAlongPath(project, "Panel 1");
		// Showing duplicates brings the older uploads back: four files in Project A, including
		// 900, and two in Panel 1, including 901.
		assertEquals(4, project.getFiles().size());
		assertTrue(ids(project.getFiles()).contains("900"));
		assertEquals(2, panel.getFiles().size());
		assertTrue(ids(panel.getFiles()).contains("901"));
	}

	@Test
	public void filesAreFoundByIdAndFoldersByPath() {
		EnvoyProject project = loadProjectA(true);
		BDRCOrganization org = org();
		AbstractEnvoyObject panel = org.findFileHolderAlongPath(project, "Panel 1");
		AbstractEnvoyObject gates = org.findFileHolderAlongPath(project, "Panel 1/Gates");
		// Paths are resolved from the project: an empty path gives the project itself, a missing
		// last segment gives null, and "Gates" alone is not found because it sits under "Panel 1".
		assertSame(project, org.findFileHolderAlongPath(project, ""));
		assertEquals("Panel 1", panel.getName());
		assertSame(panel, gates.getParent());
		assertNull(org.findFileHolderAlongPath(project, "Panel 1/Missing"));
		assertNull(org.findFileHolderAlongPath(project, "Gates"));

		EnvoyFile gated = org.findFileWithId("903");
		assertSame(gates, gated.getParent());
		assertSame(gated, org.findFileWithId(project, "903"));
		// 903 lies under Project A, so a lookup inside project 22 finds nothing.
		assertNull(org.findFileWithId(org.findProjectWithId("22"), "903"));
		assertEquals("Gating run", org.findWorkflowWithId("31").getName());
		assertEquals("Lab workflow", org.findWorkflowWithId("32").getName());
		assertNull(org.findWorkflowWithId("32").getParentProject());
		assertSame(org.findFileWithId("901"), new EnvoyAPI().findFile("1", "901"));
		// Only the direct children of Panel 1 are listed, Gates first and then both sample4.fcs
		// uploads; gated.fcs inside Gates is not among them.
		assertEquals(Arrays.asList("Gates", "sample4.fcs", "sample4.fcs"), names(panel.getAllFilesAndFolders()));
	}

	@Test
	public void theEnvoyFileElementOfASavedWorkspaceFindsItsFileOnReopen() throws Exception {
		EnvoyFile older = (EnvoyFile) loadProjectA(true).getFiles().stream().filter(f -> f.getId().equals("900")).findFirst().get();
		SElement servers = new SElement("FJEnvoyPlugin");
		servers.addContent(older.getElement());
		// The element is written to text and parsed again, so the checks read a separate copy
		// rather than the same object.
		SElement reread = SElement.parse(servers.toString());

		EnvoyFile fromElement = new EnvoyFile();
		fromElement.setElement(reread.getChild("EnvoyFile"));
		assertEquals(Arrays.asList(older.getId(), older.getName(), older.getParentId(), older.getGroupId(), older.getTaskspaceId(), older.getCreatedAt(), "" + older.getVersion()),
				Arrays.asList(fromElement.getId(), fromElement.getName(), fromElement.getParentId(), fromElement.getGroupId(), fromElement.getTaskspaceId(), fromElement.getCreatedAt(), "" + fromElement.getVersion()));
		SimpleEnvoyFile simple = new SimpleEnvoyFile(reread.getChild("EnvoyFile"));
		// For the older upload, the SimpleEnvoyFile read from the element holds id 900, name
		// sample1.fcs, parent 21, group 11 and taskspace 1.
		assertEquals(Arrays.asList("900", "sample1.fcs", "21", "11", "1"),
				Arrays.asList(simple.getId(), simple.getName(), simple.getParentId(), simple.getGroupId(), simple.getTaskspaceId()));

		// reopened while the browser hides the older upload, the element still finds it, and the save finds the newer one
		AuthML.displayDuplicateFiles = false;
		EnvoyFile reopened = new EnvoyAPI().getWorkspaceFile(reread);
		// getWorkspaceFile finds 900 even though duplicates are hidden, and leaves the flag as it
		// found it.
		assertFalse(AuthML.displayDuplicateFiles);
		assertEquals("900", reopened.getId());
		assertSame(reopened, org().findFileWithId("900"));
		EnvoyFile newer = new EnvoyAPI().checkForNewerWorkspaceWithSameName(reopened);
		assertEquals("sample1.fcs", newer.getName());
		assertNotEquals("900", newer.getId());
		// The newest upload has no newer workspace with the same name, so null is returned.
		assertNull(new EnvoyAPI().checkForNewerWorkspaceWithSameName(newer));

		// a file renamed in the cloud: the element's own values
		reread.getChild("EnvoyFile").setString("name", "renamed.fcs");
		// When the element's name differs from the cloud's, the returned file carries the
		// element's name and is a different object from the tree's file 900.
		EnvoyFile renamed = new EnvoyAPI().getWorkspaceFile(reread);
		assertEquals("renamed.fcs", renamed.getName());
		assertNotSame(org().findFileWithId("900"), renamed);
	}
}
