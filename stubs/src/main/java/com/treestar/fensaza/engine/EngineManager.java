// Stand-in for the FensaZa host's engine manager: licensor, hardware addresses and FCML request building.
package com.treestar.fensaza.engine;

import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.xml.SElement;

public class EngineManager {
	private static final EngineManager instance = new EngineManager();
	private final AppLicensor licensor = new AppLicensor();
	private final LocalHWAs localHWAs = new LocalHWAs();

	public static EngineManager getInstance() {
		return instance;
	}

	public AppLicensor getAppLicensor() {
		return licensor;
	}

	public LocalHWAs getLocalHWAs() {
		return localHWAs;
	}

	/** A new FCML request root already holding its <Session>. */
	public SElement getFcmlElement(EngineInterface engine) {
		SElement fcml = new SElement("FCML");
		fcml.setDouble("version", AbstractEngine.getFcmlVersion());
		fcml.addContent(new SElement("Session"));
		return fcml;
	}

	/** The request that unloads the referenced sample file from the engine session. */
	public SElement writeRemoveSampleQuery(FJFileRef ref, SElement session) {
		SElement fcml = getFcmlElement(null);
		SElement requestSession = fcml.getChild("Session");
		if (session != null)
			requestSession.copyAttributes(session);
		requestSession.setString("command", "removeSample");
		SElement sample = new SElement("Sample");
		sample.setString("uri", new java.io.File(ref.getEngineReference()).toURI().toString());
		requestSession.addContent(sample);
		return fcml;
	}
}
