// Stand-in for the FensaZa host's com.treestar.lib.gui.icons.FJImageIcon: a resizable icon that draws an image scaled to its size.
package com.treestar.lib.gui.icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public class FJImageIcon implements ResizableIcon {
	private final Image mImage;
	private int mWidth;
	private int mHeight;

	/** The icon starts at the image's own size. */
	public FJImageIcon(Image image) {
		mImage = new ImageIcon(image).getImage(); // waits until the image is loaded
		mWidth = mImage.getWidth(null);
		mHeight = mImage.getHeight(null);
	}

	@Override
	public void setDimension(Dimension dim) {
		mWidth = dim.width;
		mHeight = dim.height;
	}

	@Override
	public int getIconWidth() {
		return mWidth;
	}

	@Override
	public int getIconHeight() {
		return mHeight;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(mImage, x, y, mWidth, mHeight, null);
		g2.dispose();
	}
}
