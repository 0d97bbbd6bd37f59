// Stand-in for the FensaZa host's action logger: records the logged actions in memory.
package com.treestar.lib.logging;

import java.util.ArrayList;
import java.util.List;

public class ActionLoggerManager {
	private static final ActionLoggerManager instance = new ActionLoggerManager();
	private final List<SimpleLoggable> logged = new ArrayList<>();

	public static ActionLoggerManager getInstance() {
		return instance;
	}

	public synchronized void logLoggable(SimpleLoggable loggable) {
		logged.add(loggable);
	}

	/** The actions logged so far, oldest first. */
	public synchronized List<SimpleLoggable> getLogged() {
		return new ArrayList<>(logged);
	}
}
