// Stand-in for the FensaZa host's sample manager: the samples of the workspace's <SampleList>.
package com.treestar.fensaza.application.workspace.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.xml.SElement;

public class WSSampleMgr {
	private final Workspace workspace;
	private final SElement sampleList;

	public WSSampleMgr(Workspace workspace, SElement sampleList) {
		this.workspace = workspace;
		this.sampleList = sampleList;
	}

	public List<Sample> getSamples() {
		List<Sample> samples = new ArrayList<>();
		for (SElement e : sampleList.getChildren("Sample"))
			samples.add(new Sample(e));
		return samples;
	}

	/** The sample whose data file is the referenced file, or null. */
	public Sample findSample(FJFileRef ref) {
		File wanted = new File(ref.getEngineReference()).getAbsoluteFile();
		for (Sample s : getSamples()) {
			File f = s.getFile();
			if (f != null && f.getAbsoluteFile().equals(wanted))
				return s;
		}
		return null;
	}

	/** Adds a sample for the data file and returns it. */
	public Sample addSample(File dataFile) {
		SElement sampleElem = new SElement("Sample");
		sampleElem.setString("name", dataFile.getName());
		SElement dataSet = new SElement("DataSet");
		dataSet.setString("uri", dataFile.getAbsoluteFile().toURI().toString());
		sampleElem.addContent(dataSet);
		synchronized (workspace) {
			sampleList.addContent(sampleElem);
		}
		Sample sample = new Sample(sampleElem);
		workspace.sampleAdded(sample);
		return sample;
	}
}
