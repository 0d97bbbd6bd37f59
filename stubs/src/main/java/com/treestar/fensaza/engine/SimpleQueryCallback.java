// Stand-in for the FensaZa host's query callback: holds the engine's answer.
package com.treestar.fensaza.engine;

import com.treestar.lib.xml.SElement;

public class SimpleQueryCallback {
	private SElement result;

	public SimpleQueryCallback() {
	}

	void setResultElement(SElement result) {
		this.result = result;
	}

	public SElement getResultElement() {
		return result;
	}
}
