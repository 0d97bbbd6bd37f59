// Stand-in for the FensaZa host's com.treestar.lib.gui.FJButton: a JButton.
package com.treestar.lib.gui;

import com.treestar.lib.gui.actions.FJAction;

import java.awt.Font;

import javax.swing.JButton;

public class FJButton extends JButton {
	private static final long serialVersionUID = 1L;

	public FJButton() {
		super();
	}

	public FJButton(String text) {
		super(text);
	}

	/** A button that fires the action and shows its name in the given font. */
	public FJButton(FJAction action, Font font) {
		super(action);
		setFont(font);
	}
}
