// Stand-in for the FensaZa host's workspace interface, as handed to server plug-ins.
package com.treestar.lib.application.workspace;

public interface SWorkspace {
}
