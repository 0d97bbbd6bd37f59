// Stand-in for the FensaZa host's ExternalPopulationAlgorithmUtility: engine requests for external population algorithms.
package com.treestar.fensaza.engine.utility;

import com.treestar.fensaza.engine.ParameterExport;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

public class ExternalPopulationAlgorithmUtility {
	public ExternalPopulationAlgorithmUtility() {
	}

	/**
	 * The request for the engine to write the named parameters of srcFcs (at most numEvents events)
	 * to destCsv: Fcml/FcmlQuery/ParameterExport[@source, @destination, @numEvents] with one
	 * Parameter[@name] each and the display transform.
	 */
	public SElement composeParameterExportQuery(File srcFcs, File destCsv, SElement query, int numEvents, List paramNames,
			SElement transform) {
		SElement request = new SElement("Fcml");
		SElement fcmlQuery = new SElement("FcmlQuery");
		request.addContent(fcmlQuery);
		SElement export = new SElement(ParameterExport.ExportElement);
		export.setString("source", srcFcs.getAbsolutePath());
		export.setString("destination", destCsv.getAbsolutePath());
		export.setInt("numEvents", numEvents);
		for (Object name : paramNames) {
			SElement p = new SElement("Parameter");
			p.setString("name", name.toString());
			export.addContent(p);
		}
		if (transform != null) {
			export.addContent(new SElement(transform));
		}
		fcmlQuery.addContent(export);
		return request;
	}

	/** The CSV file the export wrote, or null when it wrote none. */
	public FJFileRef extractDestinationFileRef(Query q) {
		SElement response = q.getResponseElement();
		SElement fcmlQuery = (response == null) ? null : response.getChild("FcmlQuery");
		SElement export = (fcmlQuery == null) ? null : fcmlQuery.getChild(ParameterExport.ExportElement);
		if (export == null || export.getString("destination").isEmpty()) {
			return null;
		}
		File csv = new File(export.getString("destination"));
		return csv.exists() ? new LocalFile(csv) : null;
	}
}
