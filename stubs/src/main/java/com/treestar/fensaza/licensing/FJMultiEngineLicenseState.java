// Stand-in for the FensaZa host's licence state. Licence check: the stand-in always refuses (never authorized, no dongle, no site licence).
package com.treestar.fensaza.licensing;

import com.treestar.fensaza.engine.auth.DongleAPI;

public class FJMultiEngineLicenseState {
	public String getSerialNumber() {
		return "unlicensed";
	}

	public DongleAPI.Dongle getAttachedDongle() {
		return null;
	}

	public SiteInfo getSiteInfo() {
		return null;
	}

	public boolean isAuthorized() {
		return false;
	}
}
