// Stand-in for the FensaZa host's com.treestar.lib.FJCommand: the standard action commands.
package com.treestar.lib;

public enum FJCommand {
	OK;

	/** True when the action command is this command's name. */
	public boolean match(String actionCommand) {
		return name().equals(actionCommand);
	}
}
