// Stand-in for the FensaZa host's FJCommandLineUtil: here only the web page of a folder of images.
package com.treestar.lib.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class FJCommandLineUtil {
	public FJCommandLineUtil() {
	}

	/**
	 * Writes htmlFileName beside imageFolder, showing each PNG image of the folder under its name.
	 * Null when the folder has no images or the page cannot be written.
	 */
	public File makeWebPageForImages(File imageFolder, String htmlFileName) {
		File[] images = imageFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
		if (images == null || images.length == 0) {
			return null;
		}
		Arrays.sort(images);
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(escape(htmlFileName))
				.append("</title></head><body>\n");
		try {
			for (File image : images) {
				String src = new URI(null, null, imageFolder.getName() + "/" + image.getName(), null).getRawPath();
				html.append("<h3>").append(escape(image.getName())).append("</h3>\n<img src=\"").append(escape(src))
						.append("\" alt=\"").append(escape(image.getName())).append("\">\n");
			}
			html.append("</body></html>\n");
			File page = new File(imageFolder.getParentFile(), htmlFileName);
			Files.write(page.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
			return page;
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
