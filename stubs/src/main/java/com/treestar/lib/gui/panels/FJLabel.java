// Stand-in for the FensaZa host's com.treestar.lib.gui.panels.FJLabel: a JLabel.
package com.treestar.lib.gui.panels;

import javax.swing.Icon;
import javax.swing.JLabel;

public class FJLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public FJLabel() {
		super();
	}

	public FJLabel(String text) {
		super(text);
	}

	public FJLabel(Icon icon) {
		super(icon);
	}
}
