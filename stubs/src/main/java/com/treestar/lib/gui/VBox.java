// Stand-in for the FensaZa host's com.treestar.lib.gui.VBox: a vertical Box of the given components.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class VBox extends Box {
	private static final long serialVersionUID = 1L;

	public VBox(Component... comps) {
		super(BoxLayout.Y_AXIS);
		for (Component c : comps) {
			if (c != null) {
				add(c);
			}
		}
	}
}
