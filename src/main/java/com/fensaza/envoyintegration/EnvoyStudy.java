package com.fensaza.envoyintegration;

/**
 * A study, a level between a project and its workflows.
 */
public class EnvoyStudy extends AbstractEnvoyObject {

	public EnvoyStudy() {
		type = "study";
	}
}
