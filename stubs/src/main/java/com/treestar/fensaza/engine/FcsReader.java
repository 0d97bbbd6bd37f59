// Stand-in for the FensaZa engine's FCS files: reads and writes FCS 3.x files with float data ($DATATYPE F), named by $PnN.
package com.treestar.fensaza.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FcsReader {
	public final String[] names;
	/** events[event][parameter] */
	public final float[][] events;

	private FcsReader(String[] names, float[][] events) {
		this.names = names;
		this.events = events;
	}

	public int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static FcsReader read(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (bytes.length < 58 || !new String(bytes, 0, 6, StandardCharsets.US_ASCII).startsWith("FCS3.")) {
			throw new IOException("Not an FCS 3 file: " + file);
		}
		int textStart = headerOffset(bytes, 10);
		int textEnd = headerOffset(bytes, 18);
		int dataStart = headerOffset(bytes, 26);
		Map<String, String> keywords = parseText(new String(bytes, textStart, textEnd - textStart + 1, StandardCharsets.UTF_8));
		if (dataStart == 0) {
			dataStart = Integer.parseInt(keywords.get("$BEGINDATA").trim());
		}
		if (!"F".equals(keywords.get("$DATATYPE"))) {
			throw new IOException("Only float FCS data is read: " + file);
		}
		int numParameters = Integer.parseInt(keywords.get("$PAR").trim());
		int numEvents = Integer.parseInt(keywords.get("$TOT").trim());
		String[] names = new String[numParameters];
		for (int p = 0; p < numParameters; p++) {
			names[p] = keywords.get("$P" + (p + 1) + "N");
		}
		ByteOrder order = "1,2,3,4".equals(keywords.get("$BYTEORD")) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		ByteBuffer data = ByteBuffer.wrap(bytes, dataStart, numParameters * numEvents * 4).order(order);
		float[][] events = new float[numEvents][numParameters];
		for (int e = 0; e < numEvents; e++) {
			for (int p = 0; p < numParameters; p++) {
				events[e][p] = data.getFloat();
			}
		}
		return new FcsReader(names, events);
	}

	/** Writes events[event][parameter] as FCS 3.0, little-endian floats, one $PnN name per parameter. */
	public static void write(File file, String[] names, float[][] events) throws IOException {
		StringBuilder text = new StringBuilder("/$BYTEORD/1,2,3,4/$DATATYPE/F/$MODE/L/$NEXTDATA/0/$PAR/" + names.length
				+ "/$TOT/" + events.length + "/");
		for (int p = 1; p <= names.length; p++) {
			text.append("$P" + p + "N/" + names[p - 1].replace("/", "//") + "/$P" + p + "B/32/$P" + p + "E/0,0/$P" + p + "R/262144/");
		}
		byte[] textBytes = text.toString().getBytes(StandardCharsets.UTF_8);
		int dataStart = 58 + textBytes.length;
		ByteBuffer data = ByteBuffer.allocate(events.length * names.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float[] event : events) {
			for (float v : event) {
				data.putFloat(v);
			}
		}
		String header = String.format("FCS3.0    %8d%8d%8d%8d%8d%8d", 58, dataStart - 1, dataStart, dataStart + data.capacity() - 1, 0, 0);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			out.write(textBytes);
			out.write(data.array());
		}
	}

	private static int headerOffset(byte[] bytes, int at) {
		return Integer.parseInt(new String(bytes, at, 8, StandardCharsets.US_ASCII).trim());
	}

	/** Keyword names are upper-cased; a doubled delimiter stands for the delimiter itself. */
	private static Map<String, String> parseText(String text) {
		char delimiter = text.charAt(0);
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != delimiter) {
				sb.append(c);
			} else if (i + 1 < text.length() && text.charAt(i + 1) == delimiter) {
				sb.append(c);
				i++;
			} else {
				parts.add(sb.toString());
				sb.setLength(0);
			}
		}
		Map<String, String> keywords = new HashMap<String, String>();
		for (int i = 0; i + 1 < parts.size(); i += 2) {
			keywords.put(parts.get(i).toUpperCase(), parts.get(i + 1));
		}
		return keywords;
	}
}
