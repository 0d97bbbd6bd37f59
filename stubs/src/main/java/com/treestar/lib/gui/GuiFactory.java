// Stand-in for the FensaZa host's com.treestar.lib.gui.GuiFactory: builds and sizes components.
package com.treestar.lib.gui;

import com.treestar.lib.gui.actions.FJAction;

import java.awt.Dimension;

import javax.swing.JComponent;

public class GuiFactory {

	/** A button that fires the action. */
	public static FJButton makeButton(FJAction action) {
		FJButton button = new FJButton();
		button.setAction(action);
		return button;
	}

	/** Fixes the component's minimum, preferred and maximum size to dim. */
	public static void setSizes(JComponent comp, Dimension dim) {
		comp.setMinimumSize(dim);
		comp.setPreferredSize(dim);
		comp.setMaximumSize(dim);
	}
}
