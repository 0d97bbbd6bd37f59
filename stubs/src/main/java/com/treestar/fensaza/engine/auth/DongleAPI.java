// Stand-in for the FensaZa host's licence-dongle API.
package com.treestar.fensaza.engine.auth;

public class DongleAPI {
	/** An attached licence dongle. */
	public interface Dongle {
		String getSerialNumber();
	}
}
