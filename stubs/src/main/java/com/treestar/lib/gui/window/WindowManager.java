// Stand-in for the FensaZa host's com.treestar.lib.gui.window.WindowManager: places new windows relative to a frame.
package com.treestar.lib.gui.window;

import java.awt.Frame;
import java.awt.Point;

public class WindowManager {
	private static final int OFFSET = 40;

	/** A point just below and right of the frame's top-left corner; (0, 0) when there is no frame on screen. */
	public static Point getShoulderLocation(Frame frame) {
		if (frame == null || !frame.isShowing()) {
			return new Point(0, 0);
		}
		Point p = frame.getLocationOnScreen();
		return new Point(Math.max(p.x + OFFSET, 1), p.y + OFFSET);
	}
}
