/*
 * Text field that paints an icon, vertically centred, in a gap it reserves left of the text; the
 * constructor widens the left margin by the icon's width plus 4 pixels.
 */
package com.fensaza.envoyintegration.browser;

import com.treestar.lib.gui.text.FJTextField;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;

/**
 * A search text field showing the given icon at its left, before the text.
 */
public class EnvoySearchField extends FJTextField {

	private static final long serialVersionUID = 1L;

	private final ImageIcon icon;

	public EnvoySearchField(ImageIcon icon) {
		super();
		this.icon = icon;
		Insets margin = getMargin() == null ? new Insets(0, 0, 0, 0) : getMargin();
		setMargin(new Insets(margin.top, margin.left + icon.getIconWidth() + 4, margin.bottom, margin.right));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Puts the icon's right edge 2 pixels before the left inset, e.g. an inset of 22 with a
		// 16-pixel icon gives x = 4.
		int x = getInsets().left - icon.getIconWidth() - 2;
		int y = (getHeight() - icon.getIconHeight()) / 2;
		icon.paintIcon(this, g, x, y);
	}
}
