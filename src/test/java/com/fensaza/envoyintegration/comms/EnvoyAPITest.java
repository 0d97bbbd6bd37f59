/*
 * Exercises EnvoyAPI's sign-in, listing, upload, download and delete calls against the cloud
 * server set up by CloudTest, checking the object trees they build in the organization FEBState
 * holds. Failure paths run against a short-lived local HTTPS server: againstLocalCloud points the
 * bdrc.url property at it for one job, records every request, answers through a function the test
 * supplies, then restores the property. Most tests start with loadOrganization, which signs in
 * only when no token is held, so a test that clears the token leaves the next one able to sign in
 * again.
 */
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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.browser.FEBState;

import standin.CloudServer;
import standin.CloudTest;

/** The BD Research Cloud jobs of EnvoyAPI against the cloud stand-in. */
public class EnvoyAPITest extends CloudTest {

	/**
	 * FEBTest.names is package-private in the browser package, so the same mapping is repeated
	 * here.
	 */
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
		// Seeding with the size makes the contents the same on every run for a given size.
		new Random(size).nextBytes(bytes);
		File file = new File(new File(home, "local"), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** What a local server answers to one request: a status and a body (none when null). */
	interface Answer {
		Object[] to(HttpExchange ex) throws Exception;
	}

	/** Runs the job with bdrc.url pointing at a local HTTPS server that gives the answers, and returns the requests it saw as "METHOD path?query". */
	private static List<String> againstLocalCloud(Answer answer, Runnable job) throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress below.
		HttpsServer local = CloudServer.https(new File("stubs/cloud"), 0);
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		local.createContext("/", ex -> {
			try {
				ex.getRequestBody().readAllBytes();
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				Object[] a = answer.to(ex);
				// A null body in the answer becomes an empty array, sent with length -1, which
				// HttpExchange takes as no response body.
				byte[] body = a[1] == null ? new byte[0] : a[1].toString().getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders((Integer) a[0], body.length == 0 ? -1 : body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			} catch (Exception e) {
				// Any exception from the answer or the write is reported to the client as status
				// 599.
				ex.sendResponseHeaders(599, -1);
			} finally {
				ex.close();
			}
		});
		local.start();
		// The old value is put back in finally, so later tests reach the usual server even if the
		// job throws.
		String bdrc = System.getProperty("bdrc.url");
		System.setProperty("bdrc.url", "https://127.0.0.1:" + local.getAddress().getPort());
		try {
			job.run();
		} finally {
			System.setProperty("bdrc.url", bdrc);
			local.stop(0);
		}
		// The list is synchronized because the server handles requests on its own threads while
		// the job runs on the test thread.
		return requests;
	}

	private static byte[] download(EnvoyFile file) throws Exception {
		// downloadZipFile gives null on failure, as the last download check shows; the assertion
		// stops here before the read.
		File local = new EnvoyAPI().downloadZipFile(file, new File(home, "download/" + file.getId()).getPath());
		assertNotNull(local);
		return Files.readAllBytes(local.toPath());
	}

	@Test
	public void signInIsAcceptedWithTheRightPasswordOnly() {
		// Clearing the token first makes this test independent of any earlier sign-in.
		EnvoyAPI.unsetBDRCToken();
		assertFalse(new EnvoyAPI().testLoginToEnvoy(EMAIL, "wrong"));
		assertFalse(EnvoyAPI.hasBDRCToken());
		// A refused sign-in records the 401 code and the server's message in CloudAuthInfo; the
		// browser's sign-in dialog shows the same text.
		assertEquals("401", CloudAuthInfo.getInstance().getCloudErrorCode());
		assertTrue(CloudAuthInfo.getInstance().getUserMessage().contains("username and/or password is incorrect"));

		assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
		assertTrue(EnvoyAPI.hasBDRCToken());
		// A successful sign-in leaves no error code, either null or empty.
		assertTrue(CloudAuthInfo.getInstance().getCloudErrorCode() == null || CloudAuthInfo.getInstance().getCloudErrorCode().isEmpty());
	}

	@Test
	public void organizationsAndAProjectTreeAreFetched() {
		BDRCOrganization org = loadOrganization();
		assertEquals(Arrays.asList("Demo Lab"), names(FEBState.getInstance().getOrganizations()));
		assertEquals("101", FEBState.getInstance().getUserId());
		assertTrue(names(org.getProjects()).contains("Project A"));

		// Reloads project 21 in the organization loaded above, with its files, folders and
		// workflows.
		EnvoyProject project = new EnvoyAPI().updateProject(org, "21", true);
		// three files over two pages, the folder's file in the folder, the workflow's file in the workflow
		assertEquals(Arrays.asList("sample1.fcs", "sample2.fcs", "sample3.fcs"), names(project.getFiles()));
		EnvoyFile inProject = project.getFiles().get(0);
		// Each loaded file points back to its holder both as an object and by id.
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
		// The workflow's file carries the workflow's id 31 as its parent id, not the project's.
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
		// The destination path names a Panel 2 folder in project 21, which appears in the project
		// after the reload below.
		BDRCResponseFileUpload response = new EnvoyAPI().uploadFile(big, "Panel 2/big.fcs", "overwrite", "11", "1", "21", true, false);
		assertTrue(response.responseMsg, response.success);
		assertEquals(BDRCResponseFileUpload.UPLOAD_SUCCESS, response.responseCode);

		EnvoyProject project = new EnvoyAPI().updateProject(org, "21", true);
		AbstractEnvoyObject folder = org.findFileHolderAlongPath(project, "Panel 2");
		assertEquals(Arrays.asList("big.fcs"), names(folder.getFiles()));
		EnvoyFile listed = folder.getFiles().get(0);
		assertEquals(listed.getId(), response.uploadedFile.getId());
		// The downloaded bytes must equal the random local bytes across both chunks.
		assertArrayEquals(Files.readAllBytes(big.toPath()), download(listed));

		assertTrue(new EnvoyAPI().submitFileDeleteRequest(listed));
		new EnvoyAPI().updateProject(org, "21", true);
		assertNull(org.findFileWithId(listed.getId()));
		// Deleting the same file again is refused once it is gone.
		assertFalse(new EnvoyAPI().submitFileDeleteRequest(listed));

		// Project 22 and workflow 32 are removed on the server; a fresh load shows them gone while
		// project 21 stays.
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
		// Parent id 31 is the workflow, so the uploaded file is put under the workflow object
		// rather than the project.
		BDRCResponseFileUpload toWorkflow = new EnvoyAPI().uploadFile(small, "wf.fcs", "overwrite", "11", "1", "31", true, false);
		assertTrue(toWorkflow.responseMsg, toWorkflow.success);
		EnvoyWorkflow workflow = org.findWorkflowWithId("31");
		assertSame(workflow, toWorkflow.uploadedFile.getParent());
		assertTrue(workflow.getFiles().contains(toWorkflow.uploadedFile));
		assertArrayEquals(Files.readAllBytes(small.toPath()), download((EnvoyFile) toWorkflow.uploadedFile));

		EnvoyFile existing = new EnvoyAPI().findFile("1", "sample2.fcs", "21");
		// The stored bytes are kept to show that the skip upload below leaves them unchanged.
		byte[] stored = download(existing);

		// With the skip option and a file of that name already there, the upload reports FOUND,
		// returns the existing file and leaves its stored bytes as they were.
		BDRCResponseFileUpload found = new EnvoyAPI().uploadFile(localFile("sample2.fcs", 10), "sample2.fcs", "skip", "11", "1", "21", true, false);
		assertTrue(found.success);
		assertEquals(BDRCResponseFileUpload.FOUND, found.responseCode);
		assertEquals(existing.getId(), found.uploadedFile.getId());
		assertArrayEquals(stored, download(project.getFiles().get(1)));

		// Parent id 99 matches no project or workflow: this overload reports it in the response
		// code, while the shorter overload below throws EnvoyException.
		assertEquals(BDRCResponse.NO_PARENT_PROJECT_OR_WORKFLOW, new EnvoyAPI().uploadFile(localFile("x.fcs", 10), "x.fcs", "overwrite", "11", "1", "99", false, false).responseCode);
		try {
			new EnvoyAPI().uploadFile(localFile("x.fcs", 10), "x.fcs", null, "11", "1", "99", null);
			fail("no parent");
		} catch (EnvoyException e) {
			assertEquals("No project or workflow destination for upload operation", e.getMessage());
		}
	}

	@Test
	public void aFailedPageIsAskedForOnceAndProjectsWithoutIncludedWorkflowsAreKept() throws Exception {
		BDRCOrganization org = loadOrganization();
		// every listing has two pages; the first request for each second page fails
		Set<String> failed = new HashSet<>();
		List<String> requests = againstLocalCloud(ex -> {
			String query = String.valueOf(ex.getRequestURI().getQuery());
			boolean second = query.contains("page=2");
			// failed.add is true only the first time a URI is seen, so only the first request for
			// each second page gets 503.
			if (second && failed.add(ex.getRequestURI().toString()))
				return new Object[] { 503, null };
			JSONObject page = new JSONObject().put("data", new JSONArray());
			// Only the project's folder listing holds a folder, whose files and folders links
			// point at /sub on this server.
			if (query.equals("folders=true&page=1")) {	// a folder, whose own listings have no pages
				String sub = "https://127.0.0.1:" + ex.getLocalAddress().getPort() + "/sub";
				page.getJSONArray("data").put(new JSONObject().put("attributes", new JSONObject().put("name", "Panel 9"))
						.put("links", new JSONObject().put("files", sub).put("folders", sub)));
			}
			// Listings under /sub get no pagination meta, so no second page of them is asked for.
			if (!ex.getRequestURI().getPath().equals("/sub"))
				page.put("meta", new JSONObject().put("pagination", new JSONObject().put("page", second ? 2 : 1).put("pageCount", 2)));
			return new Object[] { 200, page };
		}, () -> new EnvoyAPI().updateProject(org, "21", true));
		// project files, project folders and the workflow's files
		assertEquals(3, requests.stream().filter(r -> r.contains("page=2")).count());

		// A project whose answer has no workflows; every listing other than the projects one comes
		// back empty.
		JSONObject project = new JSONObject().put("type", "projects").put("id", "23").put("attributes", new JSONObject().put("name", "Project C")
				.put("group_id", 11).put("organization_id", 1).put("created_by", 101).put("created_at", "2026-01-05T09:00:00.000Z").put("updated_at", "2026-01-05T09:00:00.000Z"));
		againstLocalCloud(ex -> new Object[] { 200, new JSONObject().put("data", ex.getRequestURI().getPath().endsWith("/projects")
				? new JSONArray().put(project) : new JSONArray()) }, () -> new EnvoyAPI().updateOrganization("1"));
		// After the reload the organization holds only Project C, so a project without workflows
		// is kept.
		assertEquals(Arrays.asList("Project C"), names(org.getProjects()));
	}

	@Test
	public void aChunkWhoseUploadRequestsFailIsNotFinishedAndADownloadThatFailsGivesNoFile() throws Exception {
		BDRCOrganization org = loadOrganization();
		int closedPort;
		// Binding port 0 and closing the socket leaves a port number nothing listens on, so URLs
		// made from it cannot be reached.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		String unreachable = "https://127.0.0.1:" + closedPort + "/s3/x";
		List<String> requests = againstLocalCloud(ex -> {
			String query = String.valueOf(ex.getRequestURI().getQuery());
			// PATCH requests would be answered 204; the checks after the job require that none is
			// sent.
			if (ex.getRequestMethod().equals("PATCH"))
				return new Object[] { 204, null };
			if (query.contains("flowFilename=refused.fcs"))
				return new Object[] { 503, null };
			// Every other request gets a presigned upload URL: empty for empty.fcs, otherwise the
			// unreachable one.
			return new Object[] { 200, new JSONObject().put("presigned_upload_url", query.contains("flowFilename=empty.fcs") ? "" : unreachable) };
		}, () -> {
			try {
				// the upload GET fails, gives no URL, or gives one that cannot be reached
				for (String name : new String[] { "refused.fcs", "empty.fcs", "unreachable.fcs" }) {
					BDRCResponseFileUpload response = new EnvoyAPI().uploadFile(localFile(name, 1000), name, "overwrite", "11", "1", "21", false, false);
					assertFalse(response.success);
					// Each of the three failure kinds ends with MAX_RETRIES as its response code.
					assertEquals(name, BDRCResponse.MAX_RETRIES, response.responseCode);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Each of the three files reaches the local server exactly maxNumRetries times from
		// BDRCPrefs, and no more.
		assertEquals(3 * BDRCPrefs.getInstance().getMaxNumRetries(), requests.size());
		// No PATCH means no chunk was marked as finished.
		assertTrue(requests.stream().noneMatch(r -> r.startsWith("PATCH")));

		// a download whose stored file cannot be fetched gives no file, not the one downloaded before
		new EnvoyAPI().updateProject(org, "21", true);
		EnvoyAPI api = new EnvoyAPI();
		EnvoyFile file = new EnvoyAPI().findFile("1", "sample1.fcs", "21");
		// A first download into another folder succeeds, so the next one has an earlier file it
		// must not return.
		assertNotNull(api.downloadZipFile(file, new File(home, "download/first").getPath()));
		// The presigned URL given for this download is the unreachable one, so fetching the stored
		// file fails.
		againstLocalCloud(ex -> new Object[] { 200, new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("presignedUrl", unreachable))) },
				() -> assertNull(api.downloadZipFile(file, new File(home, "download/second").getPath())));
	}

	@Test
	public void aRequestSentWithoutAnyTokenLeavesTheNextOneWorking() {
		// The JWT is saved and restored in finally so later tests keep it; the cleared BDRC token
		// is left for loadOrganization to renew.
		String jwt = CloudAuthInfo.getInstance().getJWT();
		EnvoyAPI.unsetBDRCToken();
		CloudAuthInfo.getInstance().setJWT(null);
		try {
			// With neither token set the call reports the file as not locked; the second call
			// shows the first left nothing that breaks the next request.
			assertFalse(new EnvoyAPI().isFileLocked("1002"));
			assertFalse(new EnvoyAPI().isFileLocked("1002"));
		} finally {
			CloudAuthInfo.getInstance().setJWT(jwt);
		}
	}
}
