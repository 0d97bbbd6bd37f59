// Stand-in for the FensaZa host's com.treestar.lib.util.FJProgress: a small progress window with a Cancel button.
package com.treestar.lib.util;

import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.i18n.DictKey;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows a titled bar of steps; Cancel only marks the progress cancelled, the worker asks progressIsCancelled(). In a
 * headless application the steps are printed instead.
 */
public class FJProgress {
	private JDialog mDialog;
	private JProgressBar mBar;
	private volatile boolean mCancelled;
	private String mTitle = "";
	private int mSteps;
	private int mDone;

	public FJProgress() {
	}

	public void startProgress(final Frame owner, DictKey title, int steps) {
		mTitle = title == null ? "" : title.getText();
		mSteps = steps;
		mDone = 0;
		mCancelled = false;
		if (ApplicationInfo.getApplication().isHeadless()) {
			System.out.println(mTitle + ": 0/" + mSteps);
			return;
		}
		onEdt(() -> {
			mDialog = new JDialog(owner, mTitle, false);
			mBar = new JProgressBar(0, mSteps);
			mBar.setStringPainted(true);
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(e -> {
				mCancelled = true;
				cancel.setEnabled(false);
			});
			JPanel panel = new JPanel(new BorderLayout(10, 10));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.add(mBar, BorderLayout.CENTER);
			panel.add(cancel, BorderLayout.EAST);
			mDialog.setContentPane(panel);
			mDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			mDialog.pack();
			mDialog.setSize(Math.max(mDialog.getWidth(), 360), mDialog.getHeight());
			mDialog.setLocationRelativeTo(owner);
			mDialog.setVisible(true);
		});
	}

	/** Moves the bar one step on. */
	public void stepProgress() {
		final int done = ++mDone;
		if (ApplicationInfo.getApplication().isHeadless()) {
			System.out.println(mTitle + ": " + done + "/" + mSteps);
			return;
		}
		onEdt(() -> {
			if (mBar != null) {
				mBar.setValue(done);
			}
		});
	}

	/** Closes the window. */
	public void endProgress() {
		onEdt(() -> {
			if (mDialog != null) {
				mDialog.dispose();
				mDialog = null;
				mBar = null;
			}
		});
	}

	/** True once the user pressed Cancel. */
	public boolean progressIsCancelled() {
		return mCancelled;
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
