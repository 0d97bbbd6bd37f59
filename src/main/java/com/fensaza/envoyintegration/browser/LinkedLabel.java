package com.fensaza.envoyintegration.browser;

import javax.swing.JLabel;

/**
 * A bread crumb: a label showing a text, linked to an object, knowing its position among the
 * bread crumbs.
 */
public class LinkedLabel<T> extends JLabel {

	private static final long serialVersionUID = 1L;

	private T link;
	private int index;

	public LinkedLabel(String text, T link) {
		super(text);
		this.link = link;
	}

	public T getLink() {
		return link;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
