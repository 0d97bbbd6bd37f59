// Stand-in for the FensaZa host's R_Algorithm: base of the algorithm plug-ins that run an R script on an exported population.
package com.treestar.fensaza.engine.utility;

import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The host's query names the run's settings: FcmlQuery/ExternalPopNode holds one Parameter[@name] per
 * parameter to cluster on and <name>/Option[@cluster, @useExistingFiles]. The saved settings element
 * (getElement/setElement) is named after the algorithm and holds the same values.
 */
public abstract class R_Algorithm implements ActionListener {
	private static final String ShowOutput = "Show Output";

	protected Map<String, String> fOptions = new HashMap<String, String>();
	protected String fRoutFile = "";
	protected boolean fShowOutput = false;

	private final String fName;
	private final List<String> fParameterNames = new ArrayList<String>();
	private boolean fUseExistingFiles = false;
	private SElement fPromptQuery = null;
	private JTextField fClusterField = null;
	private JCheckBox fShowOutputCheckBox = null;
	private JCheckBox fUseExistingFilesCheckBox = null;

	public R_Algorithm(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public abstract ExternalAlgorithmResults invokeAlgorithm(SElement query, File sampleFile, File rootFolder);

	public abstract Icon getIcon();

	protected abstract String getIconName();

	public abstract String getVersion();

	public SElement getElement() {
		SElement el = new SElement(getName());
		if (fOptions.get("cluster") != null) {
			el.setString("cluster", fOptions.get("cluster"));
		}
		el.setBool("showOutput", fShowOutput);
		el.setBool("useExistingFiles", fUseExistingFiles);
		if (!fRoutFile.isEmpty()) {
			el.setString("routFile", fRoutFile);
		}
		for (String name : fParameterNames) {
			SElement p = new SElement("Parameter");
			p.setString("name", name);
			el.addContent(p);
		}
		return el;
	}

	public void setElement(SElement el) {
		if (el.hasAttribute("cluster")) {
			fOptions.put("cluster", el.getString("cluster"));
		}
		fShowOutput = el.getBool("showOutput", fShowOutput);
		fUseExistingFiles = el.getBool("useExistingFiles", fUseExistingFiles);
		if (el.hasAttribute("routFile")) {
			fRoutFile = el.getString("routFile");
		}
		readParameterNames(el);
	}

	/**
	 * Reads the run's settings from the query: the use-existing-files flag, the cluster count and
	 * the parameter names.
	 */
	public void checkUseExistingFiles(SElement query) {
		SElement popNode = query.getChild("FcmlQuery").getChild("ExternalPopNode");
		readParameterNames(popNode);
		SElement option = getOptionElement(popNode, false);
		if (option != null) {
			fUseExistingFiles = option.getBool("useExistingFiles", fUseExistingFiles);
			if (option.hasAttribute("cluster")) {
				fOptions.put("cluster", option.getString("cluster"));
			}
		}
	}

	public boolean useExistingFiles() {
		return fUseExistingFiles;
	}

	/** The names of the parameters to cluster on, as the exported FCS file names them. */
	public List<String> preprocessCompParameterNames() {
		List<String> names = new ArrayList<String>();
		for (String name : fParameterNames) {
			names.add(name.trim());
		}
		return names;
	}

	protected List<Component> getPromptComponents(SElement query, List<String> paramNames) {
		fPromptQuery = query;
		if (paramNames != null) {
			fParameterNames.clear();
			fParameterNames.addAll(paramNames);
		}
		List<Component> components = new ArrayList<Component>();
		String cluster = fOptions.get("cluster");
		fClusterField = new JTextField(cluster == null ? "" : cluster, 6);
		components.add(new HBox(new Component[]{new JLabel("Number of clusters "), fClusterField}));
		fShowOutputCheckBox = new JCheckBox("Keep and show the R output");
		fShowOutputCheckBox.setSelected(fShowOutput);
		components.add(fShowOutputCheckBox);
		fUseExistingFilesCheckBox = new JCheckBox("Use existing result files");
		fUseExistingFilesCheckBox.setSelected(fUseExistingFiles);
		components.add(fUseExistingFilesCheckBox);
		return components;
	}

	protected void extractPromptOptions() {
		fOptions.put("cluster", fClusterField.getText().trim());
		fShowOutput = fShowOutputCheckBox.isSelected();
		fUseExistingFiles = fUseExistingFilesCheckBox.isSelected();
		if (fPromptQuery != null && fPromptQuery.getChild("FcmlQuery") != null
				&& fPromptQuery.getChild("FcmlQuery").getChild("ExternalPopNode") != null) {
			SElement option = getOptionElement(fPromptQuery.getChild("FcmlQuery").getChild("ExternalPopNode"), true);
			option.setString("cluster", fOptions.get("cluster"));
			option.setBool("useExistingFiles", fUseExistingFiles);
		}
	}

	public FJButton createShowOutputButton() {
		FJButton button = new FJButton(new FJAction(this, ShowOutput), FontUtil.dlog10);
		button.setToolTipText("Open the R output log of the last run");
		return button;
	}

	public void actionPerformed(ActionEvent e) {
		if (ShowOutput.equals(e.getActionCommand()) && !fRoutFile.isEmpty()) {
			try {
				Desktop.getDesktop().open(new File(fRoutFile));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void readParameterNames(SElement el) {
		List<SElement> params = el.getChildren("Parameter");
		if (!params.isEmpty()) {
			fParameterNames.clear();
			for (SElement p : params) {
				fParameterNames.add(p.getString("name"));
			}
		}
	}

	private SElement getOptionElement(SElement popNode, boolean create) {
		SElement algNode = popNode.getChild(getName());
		if (algNode == null && create) {
			algNode = new SElement(getName());
			popNode.addContent(algNode);
		}
		SElement option = (algNode == null) ? null : algNode.getChild("Option");
		if (option == null && create) {
			option = new SElement("Option");
			algNode.addContent(option);
		}
		return option;
	}
}
