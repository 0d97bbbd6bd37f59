package com.fensaza.envoyintegration;

import com.treestar.lib.prefs.HomeEnv;

import java.io.File;

/**
 * Local places of cloud files: the cache of downloaded and uploaded files, and the folders the
 * workspaces opened from the cloud work in, all under <user temp>/BDRC.
 */
public class BDRCUriManager {

	/**
	 * Absolute path of the local copy of a cloud file:
	 * <user temp>/BDRC/Cache/<organization id>/<project or workflow id>/<folders>/<name>.
	 * Never null; nothing is created.
	 */
	public static String getLocalUnpackingFile(AbstractEnvoyObject cloudFile) {
		File folder = new File(new File(getBDRCFolder(), "Cache"), safeName(cloudFile.getTaskspaceId()));
		folder = new File(folder, safeName(EnvoyUtil.getHolderId(cloudFile)));
		String envoyPath = EnvoyUtil.getEnvoyPath(cloudFile.getParent());
		if (!envoyPath.isEmpty())
			for (String name : envoyPath.split("/"))
				folder = new File(folder, safeName(name));
		return new File(folder, safeName(cloudFile.getName())).getAbsolutePath();
	}

	static File getBDRCFolder() {
		return new File(HomeEnv.getInstance().getUserTempFolder(), "BDRC");
	}

	/**
	 * A cloud name as one local path element: characters a file system does not allow in a name
	 * become "_", and so do an empty name, "." and "..".
	 */
	static String safeName(String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
			return "_";
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
}
