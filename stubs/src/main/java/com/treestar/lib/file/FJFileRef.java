// Stand-in for the FensaZa host's file reference type.
package com.treestar.lib.file;

public interface FJFileRef {
	/** The reference as the engine uses it: the local file path. */
	String getEngineReference();
}
