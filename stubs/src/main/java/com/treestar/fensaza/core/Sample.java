// Stand-in for the FensaZa host's sample: a <Sample> workspace element whose <DataSet uri> names the data file.
package com.treestar.fensaza.core;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.treestar.lib.xml.SElement;

public class Sample {
	private final SElement element;

	public Sample(SElement element) {
		this.element = element;
	}

	public SElement getElement() {
		return element;
	}

	/** The local data file, or null when the data set is not a local file (e.g. a cloud reference). */
	public File getFile() {
		SElement dataSet = element.getChild("DataSet");
		String uri = dataSet == null ? "" : dataSet.getString("uri");
		if (!uri.startsWith("file:"))
			return null;
		try {
			return new File(new URI(uri));
		} catch (Exception e) {
			return null;
		}
	}

	/** Re-points the sample's data set at its cloud copy. */
	public void makeEnvoyReference(String envoyRef) {
		SElement dataSet = element.getChild("DataSet");
		if (dataSet == null) {
			dataSet = new SElement("DataSet");
			element.addContent(dataSet);
		}
		dataSet.setString("uri", envoyRef);
	}

	public List<DerivedParameter> getDerivedParameters() {
		List<DerivedParameter> params = new ArrayList<>();
		for (SElement e : element.getChildren("DerivedParameter"))
			params.add(e.hasAttribute("importFile") ? new ImportedParameter(e) : new DerivedParameter(e));
		return params;
	}

	@Override
	public String toString() {
		return element.getString("name");
	}
}
