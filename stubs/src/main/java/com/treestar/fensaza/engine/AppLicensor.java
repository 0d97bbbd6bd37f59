// Stand-in for the FensaZa host's application licensor: gives the licence state.
package com.treestar.fensaza.engine;

import com.treestar.fensaza.licensing.FJMultiEngineLicenseState;

public class AppLicensor {
	private final FJMultiEngineLicenseState state = new FJMultiEngineLicenseState();

	public FJMultiEngineLicenseState getLicenseState() {
		return state;
	}
}
