// Stand-in for the FensaZa host's XML utility: writes an element tree to a file.
package com.treestar.lib.xml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class XMLUtil {
	public XMLUtil() {
	}

	/** Writes the element as an XML document (UTF-8); a write failure is thrown unchecked. */
	public void write(SElement elem, File file) {
		try {
			Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + elem).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file, e);
		}
	}
}
