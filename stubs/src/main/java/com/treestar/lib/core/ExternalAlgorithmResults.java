// Stand-in for the FensaZa host's ExternalAlgorithmResults: what an algorithm plug-in returns to the host.
package com.treestar.lib.core;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalAlgorithmResults {
	private String fErrorMessage = null;
	private String fGatingML = null;
	private final Map<String, File> fParameters = new LinkedHashMap<String, File>();

	public ExternalAlgorithmResults() {
	}

	public void setErrorMessage(String message) {
		fErrorMessage = message;
	}

	/** Null when the algorithm succeeded. */
	public String getErrorMessage() {
		return fErrorMessage;
	}

	public void setGatingML(String gatingML) {
		fGatingML = gatingML;
	}

	public String getGatingML() {
		return fGatingML;
	}

	/** A derived parameter: its name and the CSV file with one value per event of the sample. */
	public void addParameter(String name, File csvFile) {
		fParameters.put(name, csvFile);
	}

	public Map<String, File> getParameters() {
		return fParameters;
	}
}
