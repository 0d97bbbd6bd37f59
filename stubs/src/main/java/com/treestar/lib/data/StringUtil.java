// Stand-in for the FensaZa host's string utilities.
package com.treestar.lib.data;

public class StringUtil {
	/** True for null, empty or whitespace-only text. */
	public static boolean isEmptyOrWhite(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The text without the given suffix at its end (unchanged when it does not end with it). */
	public static String rtrim(String s, String suffix) {
		if (s != null && suffix != null && !suffix.isEmpty() && s.endsWith(suffix))
			return s.substring(0, s.length() - suffix.length());
		return s;
	}
}
