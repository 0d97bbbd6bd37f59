// Stand-in for the FensaZa host's workspace document actions: save as ACS (a zip holding the workspace XML).
package com.treestar.fensaza.application.workspace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.treestar.lib.dialogs.SDialogs;

public class WorkspaceDoc {
	private final Workspace workspace;

	WorkspaceDoc(Workspace workspace) {
		this.workspace = workspace;
	}

	/** Writes <name>.acs next to the workspace file, a zip holding the workspace XML. */
	public void doSaveACS() {
		String name = workspace.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		File acs = new File(workspace.getFile().getParentFile(), base + ".acs");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(acs))) {
			zos.putNextEntry(new ZipEntry(base + ".wsp"));
			zos.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + workspace.getElement()).getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
			System.out.println("Saved " + acs);
		} catch (IOException e) {
			SDialogs.notify("Could not save " + acs + ": " + e.getMessage());
		}
	}
}
