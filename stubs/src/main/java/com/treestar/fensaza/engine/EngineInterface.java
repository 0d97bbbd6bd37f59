// Stand-in for the FensaZa host's analysis-engine interface.
package com.treestar.fensaza.engine;

public interface EngineInterface {
}
