// Stand-in for the FensaZa host's GatingML: the Gating-ML 2.0 element and attribute names its gate import reads.
package com.treestar.lib.xml;

public class GatingML {
	public static final String gatingML2 = "gating:Gating-ML";
	public static final String RectangleGate = "gating:RectangleGate";
	public static final String dimension = "gating:dimension";
	public static final String min = "gating:min";
	public static final String max = "gating:max";
}
