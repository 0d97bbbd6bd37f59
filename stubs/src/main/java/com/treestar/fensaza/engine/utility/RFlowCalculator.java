// Stand-in for the FensaZa host's RFlowCalculator: runs R scripts and turns their results into derived-parameter files.
package com.treestar.fensaza.engine.utility;

import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.LocalFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public class RFlowCalculator {
	private boolean fWriteHeader = true;
	private File fRoutFile = null;

	public RFlowCalculator() {
	}

	public void setWriteHeaderForDerivedParameterCSVFile(boolean writeHeader) {
		fWriteHeader = writeHeader;
	}

	/** Runs "R CMD BATCH" on the script in its own folder and waits for it; the log is <script minus .R>.Rout. */
	public void executeRBatch(File script) {
		File folder = script.getAbsoluteFile().getParentFile();
		String name = script.getName();
		String base = name.endsWith(".R") ? name.substring(0, name.length() - 2) : name;
		fRoutFile = new File(folder, base + ".Rout");
		ProcessBuilder pb = new ProcessBuilder("R", "CMD", "BATCH", "--no-save", "--no-restore", name, fRoutFile.getName());
		pb.directory(folder);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		try {
			pb.start().waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Keeps the log of the last run as <log>.txt, so that it opens as text; null when there is none. */
	public File renameROutFile() {
		if (fRoutFile == null || !fRoutFile.exists()) {
			return null;
		}
		File kept = new File(fRoutFile.getPath() + ".txt");
		kept.delete();
		return fRoutFile.renameTo(kept) ? kept : null;
	}

	public void deleteROutFile() {
		if (fRoutFile != null) {
			fRoutFile.delete();
		}
	}

	/**
	 * The CSV has a header row naming EventNumberDP and the value column. The result holds one value
	 * per event of the sample, in event order (EventNumberDP counts from 0); events outside the
	 * exported population get 0.
	 */
	public LocalFile generateDerivedParameterCSVFile(FJFileRef csv, int numTotalEvents, String baseName, String outDir)
			throws IOException {
		double[] values = new double[numTotalEvents];
		String valueName;
		try (BufferedReader reader = new BufferedReader(new FileReader(csv.getEngineReference()))) {
			String headerLine = reader.readLine();
			if (headerLine == null) {
				throw new IOException("Empty CSV file " + csv.getEngineReference());
			}
			List<String> header = Arrays.asList(headerLine.split(","));
			int eventColumn = header.indexOf("EventNumberDP");
			if (eventColumn < 0 || header.size() < 2) {
				throw new IOException("No EventNumberDP and value columns in " + csv.getEngineReference());
			}
			int valueColumn = (eventColumn == 0) ? 1 : 0;
			valueName = header.get(valueColumn);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				String[] fields = line.split(",");
				int event = (int) Double.parseDouble(fields[eventColumn]);
				if (event < 0 || event >= numTotalEvents) {
					throw new IOException("Event number " + event + " is outside the sample's " + numTotalEvents + " events");
				}
				values[event] = Double.parseDouble(fields[valueColumn]);
			}
		}
		File out = new File(outDir, baseName + ".derived.csv");
		try (PrintWriter writer = new PrintWriter(out, "UTF-8")) {
			if (fWriteHeader) {
				writer.print(valueName + "\n");
			}
			for (double v : values) {
				writer.print(format(v) + "\n");
			}
		}
		return new LocalFile(out);
	}

	static String format(double v) {
		return (v == Math.rint(v) && !Double.isInfinite(v)) ? Long.toString((long) v) : Double.toString(v);
	}
}
