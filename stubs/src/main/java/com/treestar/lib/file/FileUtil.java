// Stand-in for the FensaZa host's file utilities.
package com.treestar.lib.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
	/** Writes the text (UTF-8) to the file, replacing it. */
	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Joins path parts with the file separator. */
	public static String concat(String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty())
				continue;
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar && !part.startsWith(File.separator))
				sb.append(File.separatorChar);
			else if (sb.length() > 0 && sb.charAt(sb.length() - 1) == File.separatorChar && part.startsWith(File.separator))
				part = part.substring(1);
			sb.append(part);
		}
		return sb.toString();
	}

	/** Creates the parent folders and the (empty) file if it does not exist. */
	public static void createFile(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("Cannot create folder " + parent);
		if (!file.exists() && !file.createNewFile())
			throw new IOException("Cannot create file " + file);
	}

	public static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		out.flush();
	}

	/** Closes quietly; null is ignored. */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	/** Deletes the folder with everything in it (or the file). */
	public static void deleteDir(File dir) {
		if (dir == null || !dir.exists())
			return;
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDir(f);
		dir.delete();
	}

	/** Copies the stream into the file (parents created) and closes the stream. */
	public static void copyStreamToFile(InputStream in, File file) throws IOException {
		createFile(file);
		try (OutputStream out = new FileOutputStream(file)) {
			transfer(in, out);
		} finally {
			close(in);
		}
	}
}
