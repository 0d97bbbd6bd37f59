// Stand-in for the FensaZa host's com.treestar.lib.gui.FJFrame: a JFrame with a status line below its content.
package com.treestar.lib.gui;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class FJFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	// getContentPane() hands out mContent, so callers lay out their own panel and the status line stays below it.
	private final JPanel mContent = new JPanel(new BorderLayout());
	private final JLabel mStatus = new JLabel();
	private Timer mClearTimer;

	public FJFrame() {
		JPanel outer = new JPanel(new BorderLayout());
		outer.add(mContent, BorderLayout.CENTER);
		mStatus.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		mStatus.setVisible(false);
		outer.add(mStatus, BorderLayout.SOUTH);
		setContentPane(outer);
	}

	@Override
	public Container getContentPane() {
		return mContent == null ? super.getContentPane() : mContent;
	}

	/** Shows msg in the status line until the next message. */
	public void setStatus(String msg) {
		setStatus(msg, 0);
	}

	/** Shows msg in the status line; it clears after millis (if positive) unless another message came meanwhile. */
	public void setStatus(final String msg, final int millis) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setStatus(msg, millis));
			return;
		}
		if (mClearTimer != null) {
			mClearTimer.stop();
			mClearTimer = null;
		}
		boolean show = msg != null && !msg.isEmpty();
		mStatus.setText(show ? msg : "");
		if (mStatus.isVisible() != show) {
			mStatus.setVisible(show);
			mStatus.getParent().revalidate();
		}
		if (show && millis > 0) {
			mClearTimer = new Timer(millis, e -> setStatus(""));
			mClearTimer.setRepeats(false);
			mClearTimer.start();
		}
	}
}
