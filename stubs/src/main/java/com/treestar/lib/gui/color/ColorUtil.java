// Stand-in for the FensaZa host's com.treestar.lib.gui.color.ColorUtil: colours from hex text.
package com.treestar.lib.gui.color;

import java.awt.Color;

public class ColorUtil {

	/** The colour of an RGB hex text such as "004593" (a leading '#' is allowed). */
	public static Color colorFromString(String hex) {
		String s = hex.startsWith("#") ? hex.substring(1) : hex;
		return new Color(Integer.parseInt(s, 16));
	}
}
