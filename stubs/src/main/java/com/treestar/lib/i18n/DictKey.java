// Stand-in for the FensaZa host's dictionary key: the English text is the key and the text shown.
package com.treestar.lib.i18n;

public class DictKey {
	private final String text;

	public DictKey(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
