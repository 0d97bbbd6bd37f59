// Stand-in for the FensaZa host's imported derived parameter: read from the file in its importFile attribute.
package com.treestar.fensaza.core;

import java.io.File;
import java.net.URI;

import com.treestar.lib.xml.SElement;

public class ImportedParameter extends DerivedParameter {
	public ImportedParameter(SElement element) {
		super(element);
	}

	@Override
	public boolean isImported() {
		return true;
	}

	/** The imported file's absolute local path (a file: URI is converted); other references as stored. */
	public String getFilePath() {
		String ref = element.getString("importFile");
		if (ref.startsWith("file:")) {
			try {
				return new File(new URI(ref)).getAbsolutePath();
			} catch (Exception e) {
				return ref;
			}
		}
		return ref;
	}

	/** Re-points the parameter at its cloud copy. */
	public void makeEnvoyReference(String envoyRef) {
		element.setString("importFile", envoyRef);
	}
}
