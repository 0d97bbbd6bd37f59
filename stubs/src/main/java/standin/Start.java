// Start example: does the host's part (open a workspace, load its server plug-in) and sets one of the plug-in's starts going.
package standin;

import java.io.File;

import com.fensaza.cloudintegration.comms.CloudAPI;
import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.fensaza.cloudintegration.comms.CloudLoginDialog;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.browser.FEBController;
import com.fensaza.envoyintegration.plugin.FJEnvoyPlugin;
import com.fensaza.plugins.Spade;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.engine.AbstractEngine;
import com.treestar.fensaza.engine.FcsReader;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

/**
 * java standin.Start WORKSPACE START [ARGS]; START is one of
 *   browser [Open|Save|Add|Browser|ImportDiva|ExportImportFileDiva|ExportFolderDiva]
 *   save | cloudlogin | heartbeat | spade SAMPLE.fcs CLUSTERS PARAM[,PARAM...]
 */
public class Start {
	public static void main(String[] args) throws Exception {
		Workspace.serverPluginFactory = FJEnvoyPlugin::new;
		Workspace workspace = new Workspace(new File(args[0]));
		workspace.getFrame().setVisible(true);
		switch (args[1]) {
		case "browser":
			new FEBController(workspace).open(EnvoyDialogStatesEnum.valueOf(args.length > 2 ? args[2] : "Open"));
			break;
		case "save":
			workspace.save();
			break;
		case "cloudlogin":
			new CloudLoginDialog(CloudAuthInfo.getInstance()).setVisible(true);
			System.out.println("Signed in: " + CloudAuthInfo.getInstance().isLoggedIn());
			break;
		case "heartbeat":
			if (!CloudAuthInfo.getInstance().isLoggedIn())
				new CloudLoginDialog(CloudAuthInfo.getInstance()).setVisible(true);
			boolean licensed = new CloudAPI(new AbstractEngine() {}, CloudAuthInfo.getInstance()).doHeartbeat();
			System.out.println("Licence " + (licensed ? "valid" : "refused") + ": " + CloudAuthInfo.getInstance().getUserMessage());
			break;
		case "spade":
			File sample = new File(args[2]);
			File population = exportPopulation(sample, new File(sample.getAbsoluteFile().getParentFile(), "spade"));
			ExternalAlgorithmResults results = new Spade().invokeAlgorithm(spadeQuery(population, args[3], args[4].split(",")), population, population.getParentFile());
			System.out.println(results.getErrorMessage() != null ? results.getErrorMessage() : results.getParameters() + "\n" + results.getGatingML());
			break;
		default:
			System.out.println("Unknown start " + args[1]);
		}
	}

	/** The host's export of the sample's population (here all its events) for an algorithm: <name>.ExtNode.fcs with the event numbers as EventNumberDP. */
	private static File exportPopulation(File sample, File folder) throws Exception {
		FcsReader fcs = FcsReader.read(sample);
		String[] names = java.util.Arrays.copyOf(fcs.names, fcs.names.length + 1);
		names[fcs.names.length] = "EventNumberDP";
		float[][] events = new float[fcs.events.length][];
		for (int i = 0; i < events.length; i++) {
			events[i] = java.util.Arrays.copyOf(fcs.events[i], names.length);
			events[i][fcs.names.length] = i;
		}
		folder.mkdirs();
		File population = new File(folder, sample.getName().replaceAll("\\.fcs$", "") + ".ExtNode.fcs");
		FcsReader.write(population, names, events);
		return population;
	}

	/** The query the host hands an algorithm: the exported population, its parameters and the Spade options. */
	private static SElement spadeQuery(File sample, String clusters, String[] params) throws Exception {
		FcsReader fcs = FcsReader.read(sample);
		int total = fcs.events.length;
		SElement query = new SElement("Query");
		query.addContent(new SElement("Session"));
		SElement fcml = new SElement("FcmlQuery");
		query.addContent(fcml);
		SElement pop = new SElement("ExternalPopNode");
		fcml.addContent(pop);
		pop.setInt("exportedEvents", fcs.events.length);
		pop.setInt("totalEvents", total);
		pop.setString("populationName", sample.getName());
		for (String name : params) {
			SElement param = new SElement("Parameter");
			param.setString("name", name);
			pop.addContent(param);
		}
		SElement spade = new SElement("Spade");
		pop.addContent(spade);
		SElement option = new SElement("Option");
		option.setString("cluster", clusters);
		spade.addContent(option);
		return query;
	}
}
