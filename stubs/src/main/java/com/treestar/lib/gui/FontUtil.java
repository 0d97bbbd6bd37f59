// Stand-in for the FensaZa host's com.treestar.lib.gui.FontUtil: the host's standard fonts.
package com.treestar.lib.gui;

import java.awt.Font;

public class FontUtil {
	public static final Font SansSerif14 = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
	public static final Font Serif16 = new Font(Font.SERIF, Font.PLAIN, 16);
	public static final Font dlog10 = new Font(Font.DIALOG, Font.PLAIN, 10);
}
