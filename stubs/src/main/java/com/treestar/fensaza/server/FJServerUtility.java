// Stand-in for the FensaZa host's server utility: which workspace elements carry file references.
package com.treestar.fensaza.server;

public class FJServerUtility {
	/** Elements whose whole subtree holds no data-file (uri), output-file (importFile) or server reference. */
	public static boolean elementAndChildrenDoNotHaveUriOrOutputFileOrServer(String elementName) {
		return "References".equals(elementName) || "EnvoyFile".equals(elementName) || "Keywords".equals(elementName);
	}

	/** Elements whose "uri" attribute names a data file. */
	public static boolean elementMayHaveUri(String elementName) {
		return "DataSet".equals(elementName);
	}

	/** Elements whose "importFile" attribute names an output file. */
	public static boolean elementMayHaveOutputFile(String elementName) {
		return "DerivedParameter".equals(elementName) || "ExternalPopNode".equals(elementName);
	}

	/** The desktop application runs no servlet. */
	public static boolean isServletActive() {
		return false;
	}
}
