// Stand-in for the FensaZa host's local hardware addresses.
package com.treestar.fensaza.engine;

import java.net.NetworkInterface;
import java.util.Collections;

public class LocalHWAs {
	/** The first non-loopback hardware (MAC) address as hex text, "" when there is none. */
	public String getPrimary() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
				if (mac == null || mac.length == 0)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(String.format("%02X", b));
				return sb.toString();
			}
		} catch (Exception ignored) {
		}
		return "";
	}
}
