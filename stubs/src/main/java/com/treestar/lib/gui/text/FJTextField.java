// Stand-in for the FensaZa host's com.treestar.lib.gui.text.FJTextField: a JTextField.
package com.treestar.lib.gui.text;

import javax.swing.JTextField;

public class FJTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public FJTextField() {
		super();
	}

	public FJTextField(String text) {
		super(text);
	}
}
