// Stand-in for the FensaZa host's URI utilities: connections, encoding and path clean-up.
package com.treestar.lib.file.uri;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UriUtil {
	private static final String ALLOWED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~:/?#[]@!$&'()*+,;=";
	private static final String HEX = "0123456789ABCDEF";

	/** The URL's own connection (an HttpsURLConnection for https). */
	public static URLConnection getConnection(URL url) throws IOException {
		return url.openConnection();
	}

	/** Percent-encodes the characters a URL may not hold (spaces etc.); a valid URL is returned unchanged. */
	public static String checkEncodeUrl(String url) {
		if (url == null)
			return null;
		StringBuilder sb = null;
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			boolean ok = ALLOWED.indexOf(c) >= 0 || (c == '%' && i + 2 < url.length()
					&& HEX.indexOf(Character.toUpperCase(url.charAt(i + 1))) >= 0 && HEX.indexOf(Character.toUpperCase(url.charAt(i + 2))) >= 0);
			if (ok) {
				if (sb != null)
					sb.append(c);
				continue;
			}
			if (sb == null)
				sb = new StringBuilder(url.substring(0, i));
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8))
				sb.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
			i = end - 1;
		}
		return sb == null ? url : sb.toString();
	}

	/** Percent-encodes the text (UTF-8), spaces as %20. */
	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Decodes %XX sequences (UTF-8); '+' stays; text that is not validly encoded is returned unchanged. */
	public static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Drops the slashes before a Windows drive letter: "/C:/data" becomes "C:/data". */
	public static String cleanupWindowsPrefix(String path) {
		if (path == null)
			return null;
		int i = 0;
		while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\'))
			i++;
		if (i > 0 && i + 1 < path.length() && Character.isLetter(path.charAt(i)) && path.charAt(i + 1) == ':')
			return path.substring(i);
		return path;
	}
}
