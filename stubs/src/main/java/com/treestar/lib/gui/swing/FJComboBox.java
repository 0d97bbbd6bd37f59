// Stand-in for the FensaZa host's com.treestar.lib.gui.swing.FJComboBox: a JComboBox.
package com.treestar.lib.gui.swing;

import javax.swing.JComboBox;

public class FJComboBox extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	public FJComboBox(Object[] items) {
		super(items);
	}
}
