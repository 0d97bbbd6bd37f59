// Stand-in for the FensaZa host's zip writer.
package com.treestar.lib.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
	private final boolean recursive;

	/** @param recursive true to include the sub-folders */
	public Zipper(boolean recursive) {
		this.recursive = recursive;
	}

	/** Zips the folder's contents (paths relative to the folder) into zipPath. */
	public void zipDir(String dir, String zipPath) throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory())
			throw new IOException("Not a folder: " + dir);
		File zipFile = new File(zipPath).getAbsoluteFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			add(zos, folder, "", zipFile);
		}
	}

	private void add(ZipOutputStream zos, File folder, String prefix, File zipFile) throws IOException {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.getAbsoluteFile().equals(zipFile))
				continue;
			if (f.isDirectory()) {
				if (recursive)
					add(zos, f, prefix + f.getName() + "/", zipFile);
				continue;
			}
			zos.putNextEntry(new ZipEntry(prefix + f.getName()));
			try (InputStream in = new FileInputStream(f)) {
				FileUtil.transfer(in, zos);
			}
			zos.closeEntry();
		}
	}
}
