// Stand-in for the FensaZa host's simple action-log entry: a key, a value and extra text.
package com.treestar.lib.logging;

public class SimpleLoggable {
	private final String key;
	private final String value;
	private final String extra;
	private final long time = System.currentTimeMillis();

	public SimpleLoggable(String key, String value, String extra) {
		this.key = key;
		this.value = value;
		this.extra = extra;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return time + " " + key + "=" + value + (extra == null || extra.isEmpty() ? "" : " (" + extra + ")");
	}
}
