// Stand-in for the FensaZa host's reference to a local file.
package com.treestar.lib.file;

import java.io.File;

public class LocalFile implements FJFileRef {
	private final File file;

	public LocalFile(File file) {
		this.file = file;
	}

	public File getLocalFile() {
		return file;
	}

	public String getEngineReference() {
		return file.getAbsolutePath();
	}

	@Override
	public String toString() {
		return getEngineReference();
	}
}
