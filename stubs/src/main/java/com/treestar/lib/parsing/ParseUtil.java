// Stand-in for the FensaZa host's parsing utilities.
package com.treestar.lib.parsing;

public class ParseUtil {
	/** Replaces the XML entities (&lt; &gt; &quot; &apos; &amp; and numeric ones) by their characters. */
	public static String unescapeXmlText(String s) {
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				sb.append(c);
				i++;
				continue;
			}
			String entity = s.substring(i + 1, semi);
			String replacement = null;
			switch (entity) {
			case "lt": replacement = "<"; break;
			case "gt": replacement = ">"; break;
			case "quot": replacement = "\""; break;
			case "apos": replacement = "'"; break;
			case "amp": replacement = "&"; break;
			default:
				try {
					if (entity.startsWith("#x") || entity.startsWith("#X"))
						replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
					else if (entity.startsWith("#"))
						replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				} catch (IllegalArgumentException ignored) {
				}
			}
			if (replacement == null) {
				sb.append(c);
				i++;
			} else {
				sb.append(replacement);
				i = semi + 1;
			}
		}
		return sb.toString();
	}
}
