// Stand-in for the FensaZa host's user preferences: an XML element loaded from and saved to <user prefs folder>/Prefs.xml.
package com.treestar;

import java.io.File;
import java.io.IOException;

import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

public class Prefs extends SElement {
	public Prefs() {
		super("Prefs");
		File file = getFile();
		if (file.exists()) {
			try {
				SElement loaded = SElement.read(file);
				copyAttributes(loaded);
				for (SElement child : loaded.getChildren())
					addContent(child);
			} catch (IOException e) {
				System.err.println("Cannot read preferences " + file + ": " + e.getMessage());
			}
		}
	}

	private static File getFile() {
		return new File(HomeEnv.getInstance().getUserPrefsFolder(), "Prefs.xml");
	}

	/** Writes the preferences back to the prefs file. */
	public void savePrefs() {
		File file = getFile();
		file.getParentFile().mkdirs();
		new XMLUtil().write(this, file);
	}
}
