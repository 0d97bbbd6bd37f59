// Stand-in for the FensaZa host's com.treestar.lib.gui.swing.SwingUtil: boxes and sizing helpers.
package com.treestar.lib.gui.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;

public class SwingUtil {

	/** A horizontal box of the components (null entries skipped). */
	public static Box hbox(Component... comps) {
		return fill(Box.createHorizontalBox(), comps);
	}

	/** A vertical box of the components (null entries skipped). */
	public static Box vbox(Component... comps) {
		return fill(Box.createVerticalBox(), comps);
	}

	private static Box fill(Box box, Component[] comps) {
		for (Component c : comps) {
			if (c != null) {
				box.add(c);
			}
		}
		return box;
	}

	/** Fixes each component's (or window's) minimum, preferred and maximum size to dim. */
	public static void setSizes(Dimension dim, Component... comps) {
		for (Component c : comps) {
			c.setMinimumSize(dim);
			c.setPreferredSize(dim);
			c.setMaximumSize(dim);
		}
	}

	public static void setPreferredWidth(int width, JComponent comp) {
		comp.setPreferredSize(new Dimension(width, comp.getPreferredSize().height));
	}

	public static void setPreferredHeight(int height, JComponent comp) {
		comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, height));
	}

	/** Fixes the component's height, leaving its widths as they are. */
	public static void setHeight(int height, JComponent comp) {
		comp.setMinimumSize(new Dimension(comp.getMinimumSize().width, height));
		comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, height));
		comp.setMaximumSize(new Dimension(comp.getMaximumSize().width, height));
	}
}
