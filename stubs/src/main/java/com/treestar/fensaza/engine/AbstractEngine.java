// Stand-in for the FensaZa host's engine base class: the FCML version of the requests.
package com.treestar.fensaza.engine;

public abstract class AbstractEngine implements EngineInterface {
	public static double getFcmlVersion() {
		return 3.0;
	}
}
