// Stand-in for the FensaZa host's workspace document: an XML root element saved to a local file, with samples, a window and the server plug-in.
package com.treestar.fensaza.application.workspace;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.treestar.fensaza.application.workspace.manager.WSSampleMgr;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.application.workspace.SWorkspace;
import com.treestar.lib.core.FJEnvoyPluginInterface;
import com.treestar.lib.gui.FJFrame;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

public class Workspace implements SWorkspace {
	/** The host's server plug-in loader: makes the plug-in from the workspace root element. */
	public static BiFunction<SElement, SWorkspace, FJEnvoyPluginInterface> serverPluginFactory;

	private final File file;
	private final SElement root;
	private final WSSampleMgr sampleMgr;
	private final WorkspaceDoc doc;
	private FJEnvoyPluginInterface plugin;
	private String pluginFolder;
	private FJFrame frame;
	private DefaultListModel<String> sampleListModel;

	/**
	 * Opens the workspace file when it exists (XML, or the first entry of an .acs zip); otherwise an
	 * empty workspace that will be saved there.
	 */
	public Workspace(File file) {
		this.file = file.getAbsoluteFile();
		try {
			root = this.file.exists() ? read(this.file) : new SElement("Workspace");
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot open workspace " + file, e);
		}
		if (root.getChild("SampleList") == null)
			root.addContent(new SElement("SampleList"));
		if (root.getChild("LayoutEditor") == null)
			root.addContent(new SElement("LayoutEditor"));
		pluginFolder = root.hasAttribute("pluginFolder") ? root.getString("pluginFolder") : null;
		sampleMgr = new WSSampleMgr(this, root.getChild("SampleList"));
		doc = new WorkspaceDoc(this);

		SElement servers = root.getChild("Servers");
		if (servers != null && servers.findAnyChildWithName("FJEnvoyPlugin") != null && serverPluginFactory != null) {
			plugin = serverPluginFactory.apply(root, this);
			plugin.openWorkspace(root);
		}
	}

	private static SElement read(File file) throws IOException {
		byte[] magic = new byte[2];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(magic) != 2)
				throw new IOException("Not a workspace: " + file);
		}
		if (magic[0] != 'P' || magic[1] != 'K')
			return SElement.read(file);
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory() || new File(entry.getName()).getName().startsWith("."))
					continue;
				try (InputStream in = zip.getInputStream(entry)) {
					return SElement.read(in);
				}
			}
		}
		throw new IOException("No workspace in " + file);
	}

	public String getName() {
		return file.getName();
	}

	public File getFile() {
		return file;
	}

	/**
	 * The workspace root element as the host writes it (a copy); <Servers> holds the plug-in's own
	 * element, carrying the server uri of the plug-in's wrapper element.
	 */
	public synchronized SElement getElement() {
		SElement copy = new SElement(root);
		if (plugin != null) {
			copy.removeChild("Servers");
			SElement servers = new SElement("Servers");
			SElement wrapper = plugin.getElement();
			SElement own = wrapper.getChild(wrapper.getName());
			if (own == null)
				own = wrapper;
			else if (wrapper.hasAttribute("uri"))
				own.setString("uri", wrapper.getString("uri"));
			servers.addContent(own);
			copy.addContent(servers);
		}
		return copy;
	}

	public FJEnvoyPluginInterface getFJEnvoyPlugin() {
		return plugin;
	}

	public void setFJEnvoyPlugin(FJEnvoyPluginInterface p) {
		plugin = p;
	}

	/** The host's Save: writes the workspace XML to its file and, with a plug-in attached, lets it save (upload) too. */
	public void save() {
		SElement elem = getElement();
		new XMLUtil().write(new SElement(elem), file);
		if (plugin != null)
			plugin.save(elem);
	}

	public void setPluginFolder(String folder) {
		pluginFolder = folder;
		root.setString("pluginFolder", folder);
	}

	public String getPluginFolder() {
		return pluginFolder;
	}

	public WSSampleMgr getSampleMgr() {
		return sampleMgr;
	}

	public WorkspaceDoc getDoc() {
		return doc;
	}

	/** The workspace window: its name and its samples, with a status line. */
	public synchronized FJFrame getFrame() {
		if (frame == null) {
			frame = new FJFrame();
			frame.setTitle(getName());
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			sampleListModel = new DefaultListModel<>();
			for (Sample s : sampleMgr.getSamples())
				sampleListModel.addElement(s.toString());
			frame.getContentPane().add(new JScrollPane(new JList<>(sampleListModel)), BorderLayout.CENTER);
			frame.setSize(400, 300);
		}
		return frame;
	}

	public FJFrame getJFrame() {
		return getFrame();
	}

	/** Called by the sample manager when a sample is added: the window lists it. */
	public synchronized void sampleAdded(Sample sample) {
		if (sampleListModel != null) {
			DefaultListModel<String> model = sampleListModel;
			SwingUtilities.invokeLater(() -> model.addElement(sample.toString()));
		}
	}
}
