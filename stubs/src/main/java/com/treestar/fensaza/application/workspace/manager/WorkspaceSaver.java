// Stand-in for the FensaZa host's workspace save step: run within the host's save, returns the status text.
package com.treestar.fensaza.application.workspace.manager;

import com.treestar.lib.application.FJApp;
import com.treestar.lib.util.FJProgress;

@FunctionalInterface
public interface WorkspaceSaver {
	String save(FJApp app, FJProgress progress);
}
