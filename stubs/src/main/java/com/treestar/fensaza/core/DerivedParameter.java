// Stand-in for the FensaZa host's derived parameter of a sample, backed by its <DerivedParameter> workspace element.
package com.treestar.fensaza.core;

import com.treestar.lib.xml.SElement;

public class DerivedParameter {
	protected final SElement element;

	public DerivedParameter(SElement element) {
		this.element = element;
	}

	public boolean isImported() {
		return false;
	}
}
