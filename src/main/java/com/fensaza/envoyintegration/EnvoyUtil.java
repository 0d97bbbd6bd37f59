package com.fensaza.envoyintegration;

import com.fensaza.envoyintegration.browser.FEBController;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.fensaza.envoyintegration.plugin.FJEnvoyPlugin;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.lib.core.FJEnvoyPluginInterface;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The glue between the workspace and BD Research Cloud: the cloud URLs, sign-in, opening a
 * cloud workspace, adding cloud samples and saving a workspace to the cloud.
 */
public class EnvoyUtil {
	private static EnvoyUtil instance = null;

	private EnvoyUtil() {
	}

	public static EnvoyUtil getInstance() {
		if (instance == null)
			instance = new EnvoyUtil();
		return instance;
	}

	/**
	 * Base of every BDRC API path, without an ending "/"; the system property "bdrc.url" points it
	 * elsewhere.
	 */
	public static String getBDRCBaseURL() {
		return System.getProperty("bdrc.url", "https://api.bdresearchcloud.com");
	}

	/**
	 * The BDRC web site, where users sign up; the system property "bdrc.web.url" points it
	 * elsewhere.
	 */
	public static String getBDRCWebURL() {
		return System.getProperty("bdrc.web.url", "https://bdresearchcloud.com");
	}

	/**
	 * The names of the folders from the top folder down to the given one, joined by "/", e.g.
	 * "a/b" for folder "b" inside folder "a"; "" when the given object is not a folder.
	 */
	public static String getEnvoyPath(AbstractEnvoyObject folder) {
		String s = "";
		for (AbstractEnvoyObject obj = folder; obj != null && "folder".equals(obj.getType()); obj = obj.getParent())
			s = obj.getName() + "/" + s;
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Id of the project or workflow holding the object: its parentId, else the id of its first
	 * ancestor that is not a folder, else "".
	 */
	static String getHolderId(AbstractEnvoyObject obj) {
		if (obj.getParentId() != null && !obj.getParentId().isEmpty())
			return obj.getParentId();
		AbstractEnvoyObject holder = getHolder(obj);
		return holder == null || holder.getId() == null ? "" : holder.getId();
	}

	/** The project or workflow an object lies in: its first ancestor that is not a folder. */
	public static AbstractEnvoyObject getHolder(AbstractEnvoyObject obj) {
		AbstractEnvoyObject holder = obj.getParent();
		while (holder != null && "folder".equals(holder.getType()))
			holder = holder.getParent();
		return holder;
	}

	/**
	 * The reference to a cloud file written into the workspace in place of a local path:
	 * envoyref://<organization id>/<project or workflow id>/<file id>/<encoded file name>.
	 */
	public String createEnvoyFileRefFromFile(EnvoyFile f) {
		return "envoyref://" + f.getTaskspaceId() + "/" + getHolderId(f) + "/" + f.getId() + "/" + UriUtil.encode(f.getName());
	}

	/**
	 * Makes sure there is a BDRC token, asking the user to sign in when there is none.
	 */
	public void authenticateEnvoy() {
		if (!EnvoyAPI.hasBDRCToken())
			new EnvoyAPI().openLoginDialogIfNeeded();
	}

	/**
	 * Opens the cloud browser to save the workspace under a new name.
	 */
	public void doSaveToEnvoy(Workspace ws) {
		new FEBController(ws).open(EnvoyDialogStatesEnum.Save);
	}

	/**
	 * Points the workspace at a new place in the cloud and saves it; the host's save runs the
	 * plug-in's save, which uploads it. Any earlier cloud identity of the workspace is dropped, so
	 * it is saved as a new file.
	 */
	public void saveToEnvoy(Workspace ws, String fileName, String folderPath, String groupId, String orgId, String parentId) throws EnvoyException {
		SElement elem = new SElement("EnvoyFile");
		elem.setString("name", fileName);
		elem.setString("envoyPath", nonNull(folderPath));
		elem.setString("groupId", nonNull(groupId));
		elem.setString("taskspaceId", nonNull(orgId));
		elem.setString("parentId", nonNull(parentId));

		FJEnvoyPluginInterface plugin = getPlugin(ws);
		plugin.updateEnvoyWorkspace(null, null);
		plugin.updateEnvoyWorkspace(elem, null);
		ws.save();
	}

	/**
	 * Downloads a cloud workspace and opens it. An .acs file is opened by the download itself;
	 * any other workspace is opened here and linked to the cloud file.
	 */
	public void openWorkspaceFromEnvoy(EnvoyFile f, boolean b) throws EnvoyException {
		File local = new EnvoyAPI().downloadZipFile(f, f.getName());
		if (local == null || !local.isFile())
			throw new EnvoyException("Could not download " + f.getName());
		if (f.toString().endsWith(".acs"))
			return;

		Workspace ws = new FJApplication(new String[]{"open", "sesame"}).openWorkspace(local.toURI());
		if (ws == null)
			throw new EnvoyException("Could not open " + local.getAbsolutePath());

		SElement elem = new SElement("EnvoyFile");
		elem.setString("id", nonNull(f.getId()));
		elem.setString("name", f.getName());
		elem.setString("parentId", nonNull(f.getParentId()));
		elem.setString("groupId", nonNull(f.getGroupId()));
		elem.setString("taskspaceId", nonNull(f.getTaskspaceId()));
		elem.setString("createdAt", nonNull(f.getCreatedAt()));
		elem.setInt("version", f.getVersion());
		getPlugin(ws).updateEnvoyWorkspace(elem, null);
	}

	/**
	 * Adds the cloud files to the workspace as samples, each read from its local copy and
	 * referring to the cloud file. Files that cannot be downloaded are left out and named in the
	 * exception thrown after the others are added.
	 */
	public void addSamplesFromEnvoy(Object unused, Workspace ws, List<EnvoyFile> files) throws EnvoyException {
		List<String> failed = new ArrayList<>();
		for (EnvoyFile f : files) {
			File local = getLocalCopy(f);
			if (local == null) {
				failed.add(f.getName());
				continue;
			}
			ws.getSampleMgr().addSample(local).makeEnvoyReference(createEnvoyFileRefFromFile(f));
		}
		if (!failed.isEmpty())
			throw new EnvoyException("Could not download " + String.join(", ", failed));
	}

	public void browserSamplesFromEnvoy(Workspace ws, List<EnvoyFile> files) throws EnvoyException {
		addSamplesFromEnvoy(null, ws, files);
	}

	/**
	 * The local copies of the Diva experiment files, in the order given; a file that cannot be
	 * downloaded is left out, and none at all is an error.
	 */
	public List<File> downloadDivaExperimentFiles(Workspace ws, List<EnvoyFile> files) throws EnvoyException {
		List<File> localFiles = new ArrayList<>();
		for (EnvoyFile f : files) {
			File local = getLocalCopy(f);
			if (local != null)
				localFiles.add(local);
		}
		if (localFiles.isEmpty() && !files.isEmpty())
			throw new EnvoyException("Could not download the experiment files");
		return localFiles;
	}

	/**
	 * The local folder the workspace works in, created if missing:
	 * <user temp>/BDRC/Workspaces/<organization id>/<project or workflow id>/<file name without
	 * extension> for a cloud workspace, <user temp>/BDRC/Workspaces/Local/<workspace name>
	 * without one.
	 */
	public File getUnpackFolder(SimpleEnvoyFile fileOrNull, Workspace ws) throws EnvoyException {
		File folder = new File(BDRCUriManager.getBDRCFolder(), "Workspaces");
		String name;
		if (fileOrNull != null && fileOrNull.getName() != null && !fileOrNull.getName().isEmpty()) {
			folder = new File(new File(folder, BDRCUriManager.safeName(fileOrNull.getTaskspaceId())), BDRCUriManager.safeName(getHolderId(fileOrNull)));
			name = fileOrNull.getName();
		} else {
			folder = new File(folder, "Local");
			name = ws == null ? null : ws.getName();
		}
		if (name != null && name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		folder = new File(folder, BDRCUriManager.safeName(name));
		folder.mkdirs();
		if (!folder.isDirectory())
			throw new EnvoyException("Could not create folder " + folder.getAbsolutePath());
		return folder;
	}

	/**
	 * The local copy of a cloud file: the cached one, else one downloaded into the cache; null
	 * when the download fails.
	 */
	private File getLocalCopy(EnvoyFile f) {
		File cached = new File(BDRCUriManager.getLocalUnpackingFile(f));
		if (cached.isFile())
			return cached;
		File downloaded = new EnvoyAPI().downloadZipFile(f, cached.getAbsolutePath());
		return downloaded != null && downloaded.isFile() ? downloaded : null;
	}

	private FJEnvoyPluginInterface getPlugin(Workspace ws) {
		FJEnvoyPluginInterface plugin = ws.getFJEnvoyPlugin();
		if (plugin == null) {
			FJEnvoyPlugin newPlugin = new FJEnvoyPlugin(new SElement("FJEnvoyPlugin"), ws);
			ws.setFJEnvoyPlugin(newPlugin);
			plugin = newPlugin;
		}
		return plugin;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
