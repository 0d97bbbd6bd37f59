// Stand-in for the FensaZa host's standard dialogs: modal Swing dialogs; in a headless run they print and answer the default.
package com.treestar.lib.dialogs;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.gui.FJFrame;
import com.treestar.lib.i18n.DictKey;

public class SDialogs {
	public static void notify(String message) {
		if (ApplicationInfo.getApplication().isHeadless()) {
			System.out.println(message);
			return;
		}
		onEventThread(() -> JOptionPane.showMessageDialog(null, message, ApplicationInfo.getAppName(), JOptionPane.INFORMATION_MESSAGE));
	}

	public static boolean confirm(DictKey message) {
		return confirm(message, true);
	}

	public static boolean confirm(DictKey message, Component owner) {
		return ask(owner, message, true);
	}

	public static boolean confirm(DictKey message, boolean defaultAnswer) {
		return ask(null, message, defaultAnswer);
	}

	/** Places the dialog over its owner window. */
	public static void setSheet(FJFrame owner, JDialog dialog) {
		dialog.setLocationRelativeTo(owner);
	}

	private static boolean ask(Component owner, DictKey message, boolean defaultAnswer) {
		if (ApplicationInfo.getApplication().isHeadless()) {
			System.out.println(message + " -> " + (defaultAnswer ? "yes" : "no"));
			return defaultAnswer;
		}
		AtomicBoolean answer = new AtomicBoolean(defaultAnswer);
		onEventThread(() -> {
			Object[] options = {"Yes", "No"};
			int choice = JOptionPane.showOptionDialog(owner, message.getText(), ApplicationInfo.getAppName(), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, defaultAnswer ? options[0] : options[1]);
			if (choice == 0 || choice == 1)
				answer.set(choice == 0);
		});
		return answer.get();
	}

	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}
}
