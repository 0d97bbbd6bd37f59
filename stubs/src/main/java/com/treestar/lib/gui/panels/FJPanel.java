// Stand-in for the FensaZa host's com.treestar.lib.gui.panels.FJPanel: a JPanel that re-lays itself out on adjust() or a change event.
package com.treestar.lib.gui.panels;

import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class FJPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public FJPanel() {
		super();
	}

	public FJPanel(LayoutManager layout) {
		super(layout);
	}

	public void stateChanged(ChangeEvent e) {
		adjust();
	}

	/** Lays the panel out again after its contents or its window changed. */
	public void adjust() {
		revalidate();
		repaint();
	}
}
