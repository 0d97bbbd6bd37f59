// Stand-in for the FensaZa host's com.treestar.lib.gui.FJDialog: a JDialog owned by an FJFrame.
package com.treestar.lib.gui;

import com.treestar.lib.i18n.DictKey;

import javax.swing.JDialog;

public class FJDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public FJDialog() {
		super();
	}

	public FJDialog(FJFrame owner) {
		super(owner);
	}

	public FJDialog(FJFrame owner, DictKey title) {
		super(owner, title == null ? null : title.getText());
	}
}
