// Stand-in for the FensaZa host's site-licence information.
package com.treestar.fensaza.licensing;

public class SiteInfo {
	private final String authorizedHWA;

	public SiteInfo(String authorizedHWA) {
		this.authorizedHWA = authorizedHWA;
	}

	public String getAuthorizedHWA() {
		return authorizedHWA;
	}
}
