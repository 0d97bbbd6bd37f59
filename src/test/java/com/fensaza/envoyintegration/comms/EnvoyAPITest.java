package com.fensaza.envoyintegration.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.browser.FEBState;

import standin.CloudTest;

/** The BD Research Cloud jobs of EnvoyAPI against the cloud stand-in. */
public class EnvoyAPITest extends CloudTest {

	static List<String> names(List<? extends AbstractEnvoyObject> objects) {
		List<String> names = new ArrayList<>();
		for (AbstractEnvoyObject o : objects)
			names.add(o.getName());
		return names;
	}

	/** Signs in when needed, fetches the organizations and loads "Demo Lab". */
	private static BDRCOrganization loadOrganization() {
		if (!EnvoyAPI.hasBDRCToken())
			assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
		FEBState.getInstance().fetchUserOrganizations();
		return new EnvoyAPI().updateOrganization("1");
	}

	private static File localFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(new File(home, "local"), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static byte[] download(EnvoyFile file) throws Exception {
		File local = new EnvoyAPI().downloadZipFile(file, new File(home, "download/" + file.getId()).getPath());
		assertNotNull(local);
		return Files.readAllBytes(local.toPath());
	}

	@Test
	public void signInIsAcceptedWithTheRightPasswordOnly() {
		EnvoyAPI.unsetBDRCToken();
		assertFalse(new EnvoyAPI().testLoginToEnvoy(EMAIL, "wrong"));
		assertFalse(EnvoyAPI.hasBDRCToken());
		assertEquals("401", CloudAuthInfo.getInstance().getCloudErrorCode());
		assertTrue(CloudAuthInfo.getInstance().getUserMessage().contains("username and/or password is incorrect"));

		assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
		assertTrue(EnvoyAPI.hasBDRCToken());
		assertTrue(CloudAuthInfo.getInstance().getCloudErrorCode() == null || CloudAuthInfo.getInstance().getCloudErrorCode().isEmpty());
	}

	@Test
	public void organizationsAndAProjectTreeAreFetched() {
		BDRCOrganization org = loadOrganization();
		assertEquals(Arrays.asList("Demo Lab"), names(FEBState.getInstance().getOrganizations()));
		assertEquals("101", FEBState.getInstance().getUserId());
		assertTrue(names(org.getProjects()).contains("Project A"));

		EnvoyProject project = new EnvoyAPI().updateProject(org, "21", true);
		// three files over two pages, the folder's file in the folder, the workflow's file in the workflow
		assertEquals(Arrays.asList("sample1.fcs", "sample2.fcs", "sample3.fcs"), names(project.getFiles()));
		EnvoyFile inProject = project.getFiles().get(0);
		assertSame(project, inProject.getParent());
		assertEquals("21", inProject.getParentId());
		AbstractEnvoyObject folder = org.findFileHolderAlongPath(project, "Panel 1");
		assertSame(project, folder.getParent());
		assertEquals(Arrays.asList("sample4.fcs"), names(folder.getFiles()));
		assertSame(folder, folder.getFiles().get(0).getParent());
		EnvoyWorkflow workflow = project.getWorkflows().get(0);
		assertEquals("Gating run", workflow.getName());
		assertSame(project, workflow.getParentProject());
		assertEquals("sample2.fcs", workflow.getFiles().get(0).getName());
		assertEquals("31", workflow.getFiles().get(0).getParentId());
		assertSame(workflow, workflow.getFiles().get(0).getParent());

		// sample3 is locked by another user
		assertTrue(new EnvoyAPI().isFileLocked(new EnvoyAPI().findFile("1", "sample3.fcs", "21").getId()));
		assertFalse(new EnvoyAPI().isFileLocked(inProject.getId()));
	}

	@Test
	public void aFileUploadedInChunksIsListedDownloadedAndDeleted() throws Exception {
		BDRCOrganization org = loadOrganization();
		File big = localFile("big.fcs", 11 * 1024 * 1024 + 123);	// two chunks: 5 MiB and the rest
		BDRCResponseFileUpload response = new EnvoyAPI().uploadFile(big, "Panel 2/big.fcs", "overwrite", "11", "1", "21", true, false);
		assertTrue(response.responseMsg, response.success);
		assertEquals(BDRCResponseFileUpload.UPLOAD_SUCCESS, response.responseCode);

		EnvoyProject project = new EnvoyAPI().updateProject(org, "21", true);
		AbstractEnvoyObject folder = org.findFileHolderAlongPath(project, "Panel 2");
		assertEquals(Arrays.asList("big.fcs"), names(folder.getFiles()));
		EnvoyFile listed = folder.getFiles().get(0);
		assertEquals(listed.getId(), response.uploadedFile.getId());
		assertArrayEquals(Files.readAllBytes(big.toPath()), download(listed));

		assertTrue(new EnvoyAPI().submitFileDeleteRequest(listed));
		new EnvoyAPI().updateProject(org, "21", true);
		assertNull(org.findFileWithId(listed.getId()));
		assertFalse(new EnvoyAPI().submitFileDeleteRequest(listed));

		assertTrue(new EnvoyAPI().submitProjectDeleteRequest(org.findProjectWithId("22")));
		assertTrue(new EnvoyAPI().submitWorkflowDeleteRequest(org.findWorkflowWithId("32")));
		org = loadOrganization();
		assertNull(org.findProjectWithId("22"));
		assertNull(org.findWorkflowWithId("32"));
		assertNotNull(org.findProjectWithId("21"));
	}

	@Test
	public void smallUploadsToAWorkflowOverAFileThatMayNotBeOverwrittenOrWithoutParent() throws Exception {
		BDRCOrganization org = loadOrganization();
		EnvoyProject project = new EnvoyAPI().updateProject(org, "21", true);
		File small = localFile("wf.fcs", 1000);
		BDRCResponseFileUpload toWorkflow = new EnvoyAPI().uploadFile(small, "wf.fcs", "overwrite", "11", "1", "31", true, false);
		assertTrue(toWorkflow.responseMsg, toWorkflow.success);
		EnvoyWorkflow workflow = org.findWorkflowWithId("31");
		assertSame(workflow, toWorkflow.uploadedFile.getParent());
		assertTrue(workflow.getFiles().contains(toWorkflow.uploadedFile));
		assertArrayEquals(Files.readAllBytes(small.toPath()), download((EnvoyFile) toWorkflow.uploadedFile));

		EnvoyFile existing = new EnvoyAPI().findFile("1", "sample2.fcs", "21");
		byte[] stored = download(existing);

		BDRCResponseFileUpload found = new EnvoyAPI().uploadFile(localFile("sample2.fcs", 10), "sample2.fcs", "skip", "11", "1", "21", true, false);
		assertTrue(found.success);
		assertEquals(BDRCResponseFileUpload.FOUND, found.responseCode);
		assertEquals(existing.getId(), found.uploadedFile.getId());
		assertArrayEquals(stored, download(project.getFiles().get(1)));

		assertEquals(BDRCResponse.NO_PARENT_PROJECT_OR_WORKFLOW, new EnvoyAPI().uploadFile(localFile("x.fcs", 10), "x.fcs", "overwrite", "11", "1", "99", false, false).responseCode);
		try {
			new EnvoyAPI().uploadFile(localFile("x.fcs", 10), "x.fcs", null, "11", "1", "99", null);
			fail("no parent");
		} catch (EnvoyException e) {
			assertEquals("No project or workflow destination for upload operation", e.getMessage());
		}
	}
}
