// Stand-in for the FensaZa engine's parameter export: writes parameters of an FCS file to CSV and reports their ranges.
package com.treestar.fensaza.engine;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class ParameterExport {
	public static final String ExportElement = "ParameterExport";

	/**
	 * Answers Fcml/FcmlQuery/ParameterExport[@source, @destination, @numEvents] with Parameter[@name]
	 * children (as ExternalPopulationAlgorithmUtility composes it): the CSV has a header row and one
	 * row per event (the first numEvents when that is above 0). The answer is
	 * Fcml/FcmlQuery/ParameterRanges/Parameter[@name, @minValue, @maxValue] and
	 * ParameterExport[@destination], or FcmlQuery[@error]. Any other request gives null.
	 */
	public static SElement answer(SElement request) {
		SElement fcmlQuery = request.getChild("FcmlQuery");
		SElement export = (fcmlQuery == null) ? null : fcmlQuery.getChild(ExportElement);
		if (export == null) {
			return null;
		}
		SElement response = new SElement("Fcml");
		SElement responseQuery = new SElement("FcmlQuery");
		response.addContent(responseQuery);
		try {
			FcsReader fcs = FcsReader.read(new File(export.getString("source")));
			List<SElement> params = export.getChildren("Parameter");
			int[] columns = new int[params.size()];
			String[] names = new String[params.size()];
			for (int i = 0; i < columns.length; i++) {
				names[i] = params.get(i).getString("name");
				columns[i] = fcs.indexOf(names[i]);
				if (columns[i] < 0) {
					throw new IOException("No parameter " + names[i] + " in " + export.getString("source"));
				}
			}
			int numEvents = export.getInt("numEvents");
			if (numEvents <= 0 || numEvents > fcs.events.length) {
				numEvents = fcs.events.length;
			}
			double[] min = new double[columns.length];
			double[] max = new double[columns.length];
			File destination = new File(export.getString("destination"));
			try (PrintWriter writer = new PrintWriter(destination, "UTF-8")) {
				writer.print(String.join(",", names) + "\n");
				for (int e = 0; e < numEvents; e++) {
					StringBuilder row = new StringBuilder();
					for (int i = 0; i < columns.length; i++) {
						double v = fcs.events[e][columns[i]];
						min[i] = (e == 0) ? v : Math.min(min[i], v);
						max[i] = (e == 0) ? v : Math.max(max[i], v);
						row.append(i == 0 ? "" : ",").append(format(v));
					}
					writer.print(row + "\n");
				}
			}
			SElement ranges = new SElement("ParameterRanges");
			for (int i = 0; i < columns.length && numEvents > 0; i++) {
				SElement p = new SElement("Parameter");
				p.setString("name", names[i]);
				p.setDouble("minValue", min[i]);
				p.setDouble("maxValue", max[i]);
				ranges.addContent(p);
			}
			responseQuery.addContent(ranges);
			SElement written = new SElement(ExportElement);
			written.setString("destination", destination.getAbsolutePath());
			responseQuery.addContent(written);
		} catch (IOException e) {
			responseQuery.setString("error", e.toString());
		}
		return response;
	}

	private static String format(double v) {
		return (v == Math.rint(v) && !Double.isInfinite(v)) ? Long.toString((long) v) : Double.toString(v);
	}
}
