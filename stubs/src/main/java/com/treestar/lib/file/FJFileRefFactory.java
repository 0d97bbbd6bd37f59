// Stand-in for the FensaZa host's file reference factory: a local path or file: URI becomes a LocalFile.
package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class FJFileRefFactory {
	public static FJFileRef make(String path) throws IOException {
		if (path == null || path.isEmpty())
			throw new IOException("No file path");
		if (path.startsWith("file:")) {
			try {
				return new LocalFile(new File(new URI(path)));
			} catch (Exception e) {
				throw new IOException("Not a file URI: " + path, e);
			}
		}
		return new LocalFile(new File(path));
	}
}
