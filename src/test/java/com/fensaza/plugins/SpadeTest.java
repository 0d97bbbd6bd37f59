package com.fensaza.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.treestar.fensaza.engine.FcsReader;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

/** Spade through R: the host's exported population of events 50..249 of a 300-event sample, in two groups far apart. */
public class SpadeTest {
	private static final int TOTAL = 300;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clustersTwoGroups() throws Exception {
		File sample = population(tmp.newFolder("samples"));
		File root = tmp.newFolder("out");
		Spade spade = new Spade();
		ExternalAlgorithmResults res = spade.invokeAlgorithm(query("2"), sample, root);
		assertNull(res.getErrorMessage());
		String hash = Integer.toString(Math.abs(sample.getName().hashCode()));
		Map<String, File> params = res.getParameters();
		assertEquals("[Spade." + hash + "]", params.keySet().toString());
		List<String> values = Files.readAllLines(params.get("Spade." + hash).toPath());
		assertEquals(TOTAL, values.size());
		String a = values.get(50), b = values.get(150);
		assertNotEquals(a, b);
		for (int i = 0; i < TOTAL; i++) {
			assertEquals("event " + i, i < 50 || i >= 250 ? "0" : i < 150 ? a : b, values.get(i));
		}
		// One gate per cluster on the cluster parameter, each holding one of the two values.
		List<double[]> gates = gates(res.getGatingML(), "Spade." + hash);
		assertEquals(2, gates.size());
		for (String v : new String[]{a, b}) {
			double c = Double.parseDouble(v);
			assertEquals(1, gates.stream().filter(g -> g[0] < c && c < g[1]).count());
		}
		// By default the trees become a web page and the run's files a zip beside the run folder; the R log goes.
		SElement saved = spade.getElement();
		assertTrue(new File(saved.getString("htmlFile")).isFile());
		assertEquals(new File(root, "SPADE.my_sample." + hash + ".zip"), new File(saved.getString("zipFile")));
		assertTrue(new File(saved.getString("zipFile")).isFile());
		File run = new File(root, hash);
		assertFalse(new File(run, "pdf").exists());
		assertFalse(new File(run, sample.getName() + ".density.fcs.cluster.fcs").exists());
		assertEquals(0, run.list((d, n) -> n.contains(".Rout") || n.startsWith("RScript.SPADE.my")).length);
	}

	@Test
	public void errorResults() throws Exception {
		File sample = population(tmp.newFolder("samples"));
		ExternalAlgorithmResults missing = new Spade().invokeAlgorithm(query("2"), new File(sample.getParentFile(), "none.fcs"), tmp.newFolder());
		assertEquals("Sample did not exist", missing.getErrorMessage());
		assertNull(missing.getGatingML());
		// A cluster count that is not a whole number never reaches R.
		ExternalAlgorithmResults words = new Spade().invokeAlgorithm(query("two"), sample, tmp.newFolder());
		assertTrue(words.getErrorMessage(), words.getErrorMessage().contains("cluster count"));
		assertNull(words.getGatingML());
		assertTrue(words.getParameters().isEmpty());
		// R fails on a count it cannot make (more clusters than events): no result file, an error and no gates.
		ExternalAlgorithmResults tooMany = new Spade().invokeAlgorithm(query("500"), sample, tmp.newFolder());
		assertEquals("The algorithm did not generate a CSV result file.", tooMany.getErrorMessage());
		assertNull(tooMany.getGatingML());
	}

	@Test
	public void settingsChooseOutputs() throws Exception {
		File sample = population(tmp.newFolder("samples"));
		File root = tmp.newFolder("out");
		Spade spade = new Spade();
		SElement q = query("2");
		// In the options dialog the user asks for 3 clusters and the R log, and no web page or zip.
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : spade.getPromptComponents(q, Arrays.asList("FSC-A", "SSC-A"))) {
				if (c instanceof JCheckBox) {
					((JCheckBox) c).setSelected(((JCheckBox) c).getText().startsWith("Keep"));
				} else {
					for (Component f : ((Container) c).getComponents()) {
						if (f instanceof JTextField) {
							((JTextField) f).setText(" 3 ");
						}
					}
				}
			}
			spade.extractPromptOptions();
		});
		ExternalAlgorithmResults three = spade.invokeAlgorithm(q, sample, root);
		assertEquals(3, gates(three.getGatingML(), three.getParameters().keySet().iterator().next()).size());
		SElement saved = spade.getElement();
		assertTrue(new File(saved.getString("routFile")).isFile());
		assertFalse(saved.hasAttribute("htmlFile") || saved.hasAttribute("zipFile"));
		File run = new File(root, Integer.toString(Math.abs(sample.getName().hashCode())));
		assertTrue(new File(run, "pdf").isDirectory());
		assertFalse(new File(run, "FensaZa_Web_files").exists());
		assertEquals(1, root.list().length);

		// With use-existing-files R is skipped and the earlier cluster file is read; the gates span its cluster range, 2 to 4.
		File existing = new File(run, sample.getName() + ".density.fcs.cluster.fcs");
		FcsReader.write(existing, new String[]{"cluster", "EventNumberDP"}, new float[][]{{2, 60}, {4, 61}, {4, 200}});
		q.getChild("FcmlQuery").getChild("ExternalPopNode").getChild("Spade").getChild("Option").setBool("useExistingFiles", true);
		q.getChild("FcmlQuery").getChild("ExternalPopNode").setInt("exportedEvents", 3);
		ExternalAlgorithmResults res = spade.invokeAlgorithm(q, sample, root);
		List<String> values = Files.readAllLines(res.getParameters().values().iterator().next().toPath());
		assertEquals("2 4 4 0", values.get(60) + " " + values.get(61) + " " + values.get(200) + " " + values.get(150));
		assertEquals(3, gates(res.getGatingML(), res.getParameters().keySet().iterator().next()).size());
	}

	/** The exported population: FSC-A, SSC-A near (100,100) for events 50..149 and near (900,900) for 150..249. */
	private static File population(File folder) throws Exception {
		Random r = new Random(7);
		float[][] events = new float[200][];
		for (int i = 0; i < events.length; i++) {
			float c = i < 100 ? 100 : 900;
			events[i] = new float[]{c + (float) r.nextGaussian() * 20, c + (float) r.nextGaussian() * 20, i * 3, 50 + i};
		}
		File sample = new File(folder, "my sample.ExtNode.fcs");
		FcsReader.write(sample, new String[]{"FSC-A", "SSC-A", "Time", "EventNumberDP"}, events);
		return sample;
	}

	/** The query the host hands the algorithm for that population. */
	private static SElement query(String clusters) {
		SElement q = new SElement("Query");
		q.addContent(new SElement("Session"));
		SElement fq = new SElement("FcmlQuery");
		q.addContent(fq);
		SElement pop = new SElement("ExternalPopNode");
		fq.addContent(pop);
		pop.setInt("exportedEvents", 200);
		pop.setInt("totalEvents", TOTAL);
		pop.setString("populationName", "Lymphocytes");
		for (String n : new String[]{"FSC-A", "SSC-A"}) {
			SElement p = new SElement("Parameter");
			p.setString("name", n);
			pop.addContent(p);
		}
		SElement spade = new SElement("Spade");
		pop.addContent(spade);
		SElement opt = new SElement("Option");
		opt.setString("cluster", clusters);
		spade.addContent(opt);
		return q;
	}

	/** The [min, max] of each rectangle gate, which must all be on the given parameter. */
	private static List<double[]> gates(String gatingML, String parameter) throws Exception {
		NodeList dims = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(gatingML.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("gating:dimension");
		List<double[]> gates = new ArrayList<>();
		for (int i = 0; i < dims.getLength(); i++) {
			Element dim = (Element) dims.item(i);
			assertEquals(parameter, ((Element) dim.getElementsByTagName("data-type:fcs-dimension").item(0)).getAttribute("data-type:name"));
			gates.add(new double[]{Double.parseDouble(dim.getAttribute("gating:min")), Double.parseDouble(dim.getAttribute("gating:max"))});
		}
		return gates;
	}
}
