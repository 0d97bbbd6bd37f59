// Stand-in for the FensaZa host's com.treestar.lib.gui.actions.FJAction: a Swing action that runs doAction when it fires.
package com.treestar.lib.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class FJAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final ActionListener mTarget;

	/** An action whose subclass overrides doAction. */
	public FJAction() {
		mTarget = null;
	}

	/** An action named name that passes each firing on to target with the command name. */
	public FJAction(ActionListener target, String name) {
		super(name);
		putValue(ACTION_COMMAND_KEY, name);
		mTarget = target;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doAction(e);
	}

	public void doAction(ActionEvent e) {
		if (mTarget != null) {
			mTarget.actionPerformed(new ActionEvent(e.getSource(), e.getID(), (String) getValue(NAME), e.getWhen(), e.getModifiers()));
		}
	}
}
