package com.fensaza.envoyintegration.plugin;

import static com.fensaza.envoyintegration.EnvoyUtilTest.awaitBackgroundTasks;
import static com.fensaza.envoyintegration.EnvoyUtilTest.cloudFile;
import static com.fensaza.envoyintegration.EnvoyUtilTest.dataRef;
import static com.fensaza.envoyintegration.EnvoyUtilTest.localSample;
import static com.fensaza.envoyintegration.EnvoyUtilTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.EnvoyUtilTest;
import com.fensaza.envoyintegration.SimpleEnvoyFile;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import standin.CloudTest;

/** The workspace plug-in as the host calls it, against the cloud stand-in. */
public class FJEnvoyPluginTest extends CloudTest {

	/** A workspace root element with a sample for each data file. */
	private static SElement workspace(File... samples) {
		// Each sample gets its file name and a DataSet whose uri is the file's URI, so every
		// sample is a local reference the plug-in must rewrite on upload. With no files the
		// SampleList is empty.
		SElement root = new SElement("Workspace");
		SElement sampleList = new SElement("SampleList");
		root.addContent(sampleList);
		for (File f : samples) {
			SElement sample = new SElement("Sample");
			sample.setString("name", f.getName());
			SElement dataSet = new SElement("DataSet");
			dataSet.setString("uri", f.toURI().toString());
			sample.addContent(dataSet);
			sampleList.addContent(sample);
		}
		return root;
	}

	/** Writes the workspace file with <Servers><FJEnvoyPlugin><EnvoyFile .../> and opens it as the host does. */
	private static Workspace hostOpens(SElement root, String fileName, String pluginFolder, SElement envoyFile, SElement references) throws Exception {
		// A null folder leaves the attribute absent, so Workspace reads no plug-in folder and the
		// plug-in must choose one.
		if (pluginFolder != null)
			root.setString("pluginFolder", pluginFolder);
		SElement servers = new SElement("Servers");
		SElement plugin = new SElement("FJEnvoyPlugin");
		plugin.addContent(envoyFile);
		if (references != null)
			plugin.addContent(references);
		servers.addContent(plugin);
		root.addContent(servers);
		// Written under the CloudTest home so that each test class has its own workspaces.
		File file = new File(home, fileName);
		new XMLUtil().write(root, file);
		// Cleared first, so the assertSame below proves that this open, not an earlier one, set
		// the hook.
		EnvoyUtilTest.opened = null;
		// Because the root now has Servers containing FJEnvoyPlugin, the constructor makes the
		// plug-in from the factory and calls openWorkspace before returning.
		Workspace ws = new Workspace(file);
		assertSame(ws, EnvoyUtilTest.opened);
		return ws;
	}

	private static SElement child(SElement parent, String name, String attribute, String value) {
		SElement child = new SElement(name);
		child.setString(attribute, value);
		parent.addContent(child);
		return child;
	}

	/**
	 * groupId 11 and taskspaceId 1 are fixed. A null id, envoyPath or createdAt leaves that
	 * attribute absent, which marks a link never saved to the cloud. The tests later look up
	 * uploads under the same parentId.
	 */
	private static SElement envoyFile(String id, String name, String parentId, String envoyPath, String createdAt) {
		SElement e = new SElement("EnvoyFile");
		if (id != null)
			e.setString("id", id);
		e.setString("name", name);
		e.setString("groupId", "11");
		e.setString("taskspaceId", "1");
		e.setString("parentId", parentId);
		if (envoyPath != null)
			e.setString("envoyPath", envoyPath);
		if (createdAt != null)
			e.setString("createdAt", createdAt);
		return e;
	}

	/**
	 * Reads through getElement, the host's copy built from the plug-in's current element, so it
	 * shows the link as the plug-in left it after a save and not as it is in the file.
	 */
	private static SElement link(Workspace ws) {
		return ws.getElement().getChild("Servers").getChild("FJEnvoyPlugin").getChild("EnvoyFile");
	}

	@Test
	public void theHostOpensAndSavesALinkedWorkspace() throws Exception {
		BDRCOrganization org = signIn();
		// The unpack folder for an unsaved plug.wsp under parent 22 is computed before opening, to
		// compare with the folder the plug-in chooses.
		File unpack = EnvoyUtil.getInstance().getUnpackFolder(new SimpleEnvoyFile(envoyFile(null, "plug.wsp", "22", null, null)), null);
		// The data sits in a data subfolder under the workspace's folder, so the upload keeps that
		// subfolder below the cloud folder Plug.
		File data = localSample("temp/BDRC/Workspaces/1/22/plug/data/p1.fcs");
		SElement root = workspace(data);
		File imported = localSample("out/imp.csv");
		// The output file is named after its element, "CD4 import", which becomes the cloud folder
		// it is uploaded to.
		child(root.getChild("SampleList").getChild("Sample"), "DerivedParameter", "name", "CD4 import").setString("importFile", imported.toURI().toString());
		File image = localSample("pics/pic.png");
		// The image is nested LayoutEditor, then Layout L1, then Graph, and its url is set
		// afterwards through a search; it is expected in Plug/L1.
		child(child(child(root, "LayoutEditor", "name", "Editor"), "Layout", "name", "L1"), "Graph", "name", "G").addContent(new SElement("Image"));
		root.findAnyChildWithName("Image").setString("url", image.toURI().toString());
		// The recorded plug-in folder "gone" does not exist under home.
		Workspace ws = hostOpens(root, "plug.wsp", new File(home, "gone").getPath(), envoyFile(null, "plug.wsp", "22", "Plug", null), null);
		// a missing plug-in folder is replaced by the workspace's unpack folder
		assertEquals(unpack.getAbsolutePath(), ws.getPluginFolder());
		SElement wrapper = ws.getFJEnvoyPlugin().getElement();
		assertEquals(EnvoyUtil.getBDRCBaseURL(), wrapper.getString("uri"));
		assertEquals("plug.wsp", wrapper.getChild("FJEnvoyPlugin").getChild("EnvoyFile").getString("name"));

		// Save writes the file and then calls the plug-in's save, whose uploads run in the
		// background; awaitBackgroundTasks must come before any cloud lookup.
		ws.save();
		awaitBackgroundTasks();
		// the data file goes to the workspace's cloud folder plus its folder under the plug-in folder
		EnvoyFile cloudData = cloudFile(org, "22", "Plug/data", "p1.fcs");
		assertNotNull(cloudData);
		String ref = EnvoyUtil.getInstance().createEnvoyFileRefFromFile(cloudData);
		assertEquals(ref, dataRef(ws));
		FJEnvoyPlugin plugin = (FJEnvoyPlugin) ws.getFJEnvoyPlugin();
		// The plug-in maps both ways: the local path to the reference and the reference back to
		// the absolute path.
		assertEquals(ref, plugin.findEnvoyReference(data.getPath()));
		assertEquals(data.getAbsolutePath(), plugin.findLocalReference(ref));
		EnvoyFile saved = cloudFile(org, "22", "Plug", "plug.wsp");
		// After the first upload the link carries the cloud id of the uploaded workspace and
		// version 1.
		assertEquals(saved.getId(), link(ws).getString("id"));
		assertEquals(1, link(ws).getInt("version"));
		// an output file goes to a folder named after its element, an image to its layout's folder
		String importRef = EnvoyUtil.getInstance().createEnvoyFileRefFromFile(cloudFile(org, "22", "CD4 import", "imp.csv"));
		assertEquals(importRef, ws.getElement().findAnyChildWithName("DerivedParameter").getString("importFile"));
		// The downloaded copy is what went to the cloud, with each local URI already replaced by a
		// cloud reference.
		SElement uploaded = SElement.read(new EnvoyAPI().downloadZipFile(saved, new File(home, "plug-down.wsp").getPath()));
		assertEquals(ref, uploaded.findAnyChildWithName("DataSet").getString("uri"));
		assertEquals(importRef, uploaded.findAnyChildWithName("DerivedParameter").getString("importFile"));
		assertEquals(EnvoyUtil.getInstance().createEnvoyFileRefFromFile(cloudFile(org, "22", "Plug/L1", "pic.png")), uploaded.findAnyChildWithName("Image").getString("url"));

		// A second save of the same workspace raises the version from 1 to 2.
		ws.save();
		awaitBackgroundTasks();
		assertEquals(2, link(ws).getInt("version"));

		// an existing plug-in folder is kept on opening
		Workspace again = hostOpens(workspace(), "again.wsp", home.getPath(), envoyFile(null, "again.wsp", "21", null, null), null);
		assertEquals(home.getPath(), again.getPluginFolder());
	}

	@Test
	public void filesOutsideThePluginFolderGoToTheWorkspaceFolder() throws Exception {
		BDRCOrganization org = signIn();
		// a sibling of the plug-in folder whose name begins with its name, a path relative to the working folder, an unnamed output file
		SElement root = workspace(localSample("temp/BDRC/Workspaces/1/22/side-old/s1.fcs"));
		child(child(root.getChild("SampleList"), "Sample", "name", "rel"), "DataSet", "uri", "stubs/cloud/seed/sample4.fcs");
		child(root.getChild("SampleList").getChild("Sample"), "DerivedParameter", "importFile", localSample("out/un.csv").toURI().toString());
		// No plug-in folder is recorded, so none of these files lies under it.
		Workspace ws = hostOpens(root, "side.wsp", null, envoyFile(null, "side.wsp", "22", "Side", null), null);
		ws.save();
		awaitBackgroundTasks();
		// All four, including the workspace itself, end up directly in Side.
		for (String name : new String[] {"s1.fcs", "sample4.fcs", "un.csv", "side.wsp"})
			assertNotNull(name, cloudFile(org, "22", "Side", name));

		// a relative file URI is not found: the save offers the ACS file instead of stopping
		root = workspace();
		child(child(root.getChild("SampleList"), "Sample", "name", "rel"), "DataSet", "uri", "file:stubs/cloud/seed/sample4.fcs");
		hostOpens(root, "fileref.wsp", null, envoyFile(null, "fileref.wsp", "22", "Side", null), null).save();
		awaitBackgroundTasks();
		// The ACS file takes the workspace's name with .acs in place of .wsp and is written in the
		// home folder.
		assertTrue(new File(home, "fileref.acs").isFile());
	}

	@Test
	public void aLockOrANewerCloudCopyStopsTheSave() throws Exception {
		BDRCOrganization org = signIn();
		EnvoyFile locked = cloudFile(org, "21", "", "sample3.fcs");
		// The link holds the cloud file's own id and createdAt, as if the workspace had been
		// opened from that copy.
		Workspace ws = hostOpens(workspace(), "locked.wsp", null, envoyFile(locked.getId(), "sample3.fcs", "21", "", locked.getCreatedAt()), null);
		ws.save();
		awaitBackgroundTasks();
		// The refused save changes neither the id nor the version, which stays at 0.
		assertEquals(locked.getId(), link(ws).getString("id"));
		assertEquals(0, link(ws).getInt("version"));

		// the copy the workspace was opened from is no longer listed; the listed one of that name is newer
		EnvoyFile newer = cloudFile(org, "21", "", "sample1.fcs");
		// Id 9999 is not listed and its createdAt is older than the listed copy named sample1.fcs.
		ws = hostOpens(workspace(), "newer.wsp", null, envoyFile("9999", "sample1.fcs", "21", "", "2000-01-01T00:00:00Z"), null);
		ws.save();
		awaitBackgroundTasks();
		// Neither the link's createdAt nor the listed cloud copy changes, so the save neither
		// uploaded nor overwrote anything.
		assertEquals("2000-01-01T00:00:00Z", link(ws).getString("createdAt"));
		assertEquals(newer.getCreatedAt(), cloudFile(org, "21", "", "sample1.fcs").getCreatedAt());
	}

	@Test
	public void anAcsWorkspaceIsConvertedToItsRecordedCloudReferences() throws Exception {
		BDRCOrganization org = signIn();
		String ref = EnvoyUtil.getInstance().createEnvoyFileRefFromFile(cloudFile(org, "21", "", "sample2.fcs"));
		File oldFolder = new File(home, "acs");
		File data = localSample("acs/data/a2.fcs");
		SElement references = new SElement("References");
		SElement reference = new SElement("Reference");
		// The path is relative to the old plug-in folder acs, and it maps to the reference of a
		// file already in the cloud.
		reference.setString("path", "data/a2.fcs");
		reference.setString("uri", ref);
		references.addContent(reference);
		SElement link = envoyFile(null, "conv.wsp", "22", "", null);
		// convertACS makes the save use the References element in place of uploading the data.
		link.setBool("convertACS", true);
		Workspace ws = hostOpens(workspace(data), "conv.wsp", oldFolder.getPath(), link, references);
		ws.save();
		awaitBackgroundTasks();

		// The data is not uploaded, yet the saved workspace's DataSet uri becomes the recorded
		// reference.
		assertNull("no data upload", cloudFile(org, "22", "", "a2.fcs"));
		File down = new EnvoyAPI().downloadZipFile(cloudFile(org, "22", "", "conv.wsp"), new File(home, "conv-down.wsp").getPath());
		assertEquals(ref, SElement.read(down).getChild("SampleList").getChild("Sample").getChild("DataSet").getString("uri"));
	}

	@Test
	public void referenceLookupsAndWorkspaceLink() throws Exception {
		SElement own = new SElement("FJEnvoyPlugin");
		SElement root = new SElement("Workspace");
		SElement servers = new SElement("Servers");
		servers.addContent(own);
		root.addContent(servers);
		// refs.wsp does not exist and has no Servers element, so the Workspace makes no plug-in of
		// its own; the plug-in is built directly on a root whose Servers holds own.
		FJEnvoyPlugin plugin = new FJEnvoyPlugin(root, new Workspace(new File(home, "refs.wsp")));
		assertNull(plugin.findEnvoyReference("/d/a.fcs"));

		// Keys given as a file: URI and as a plain path are treated as the same file, whichever
		// form is used in the lookup.
		plugin.updateLocalReference("file:/d/a.fcs", "envoyref://1/21/5/a.fcs");
		plugin.updateLocalReference("/d/b.fcs", "envoyref://1/21/6/b.fcs");
		assertEquals("envoyref://1/21/5/a.fcs", plugin.findEnvoyReference("/d/a.fcs"));
		assertEquals("envoyref://1/21/6/b.fcs", plugin.findEnvoyReference("file:/d/b.fcs"));
		// a known cloud file gets its new local path
		plugin.updateLocalReference("/e/b.fcs", "envoyref://1/21/6/b.fcs");
		assertEquals("/e/b.fcs", plugin.findLocalReference("envoyref://1/21/6/b.fcs"));
		assertNull(plugin.findEnvoyReference("/d/b.fcs"));
		assertNull(plugin.findLocalReference("envoyref://1/21/7/c.fcs"));

		// The map passed with the link is added to the references.
		plugin.updateEnvoyWorkspace(envoyFile("1", "w.wsp", "21", "", null), Collections.singletonMap("/d/c.fcs", "envoyref://1/21/7/c.fcs"));
		assertEquals("/d/c.fcs", plugin.findLocalReference("envoyref://1/21/7/c.fcs"));
		// A second link replaces the first, so only one EnvoyFile stays under own.
		plugin.updateEnvoyWorkspace(envoyFile("2", "w.wsp", "22", "", null), null);
		assertEquals("2", own.getChild("EnvoyFile").getString("id"));
		assertEquals(1, own.getChildren("EnvoyFile").size());
		// A null link removes the EnvoyFile element.
		plugin.updateEnvoyWorkspace(null, null);
		assertNull(own.getChild("EnvoyFile"));
	}
}
