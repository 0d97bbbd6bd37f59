// Stand-in for the FensaZa host's com.treestar.lib.gui.IconUtil: loads the host's icons and turns icons into images.
package com.treestar.lib.gui;

import com.treestar.lib.gui.icons.FJImageIcon;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public class IconUtil {

	/** The icon drawn from the class-path image icons/<name>.png, or null when there is none. */
	public static ResizableIcon png(String name) {
		URL url = IconUtil.class.getResource("/icons/" + name + ".png");
		if (url == null) {
			return null;
		}
		try {
			return new FJImageIcon(ImageIO.read(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The icon as an image of its own size. */
	public static Image iconToImage(Icon icon) {
		if (icon instanceof ImageIcon) {
			return ((ImageIcon) icon).getImage();
		}
		return paint(icon, icon.getIconWidth(), icon.getIconHeight());
	}

	/** The icon drawn at w x h. */
	public static Image resizableIconToImage(ResizableIcon icon, int w, int h) {
		icon.setDimension(new Dimension(w, h));
		return paint(icon, w, h);
	}

	private static BufferedImage paint(Icon icon, int w, int h) {
		BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}
}
