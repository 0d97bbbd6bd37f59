// Stand-in for the FensaZa host's PluginHelper: what algorithm plug-ins read from the host's query and hand back to it.
package com.treestar.lib;

import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;

public class PluginHelper {
	/** The number of events in the whole sample: FcmlQuery/ExternalPopNode@totalEvents. */
	public static int getNumTotalEvents(SElement query) {
		return query.getChild("FcmlQuery").getChild("ExternalPopNode").getInt("totalEvents");
	}

	/** The derived CSV holds one value per event of the sample; the host adds it as parameter paramName. */
	public static void createClusterParameter(ExternalAlgorithmResults results, String paramName, File derivedCsv) {
		results.addParameter(paramName, derivedCsv);
	}
}
