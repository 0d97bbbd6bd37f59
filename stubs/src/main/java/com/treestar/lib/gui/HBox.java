// Stand-in for the FensaZa host's com.treestar.lib.gui.HBox: a horizontal Box of the given components, null entries skipped.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class HBox extends Box {
	private static final long serialVersionUID = 1L;

	public HBox(Component[] comps) {
		super(BoxLayout.X_AXIS);
		for (Component c : comps) {
			if (c != null) {
				add(c);
			}
		}
	}
}
