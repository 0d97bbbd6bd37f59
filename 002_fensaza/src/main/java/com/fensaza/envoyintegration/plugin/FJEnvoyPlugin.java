/*
 * Links a workspace to a file on the FensaZa Envoy server and uploads it on save. The plugin
 * element held in `element` is the shared state: its `EnvoyFile` child identifies the linked
 * server file, and its `References` child is a table of local path to Envoy uri used by the lookup
 * methods and by saving. `save` leads to `doSave`, which authenticates, offers a choice when the
 * server has a newer version, and walks the workspace XML. During that walk, paths already in the
 * table are replaced with uris and unknown local files are collected as `EnvoyFileXMLReference`
 * entries. Inside the `FJApplication.saveWorkspace` callback, `uploadFiles` uploads the collected
 * files and records their uris, then the workspace XML is written locally, uploaded, and the
 * stored version number is bumped.
 */
package com.fensaza.envoyintegration.plugin;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.fensaza.application.workspace.WSTaskExecutor;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.application.workspace.manager.WSSampleMgr;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.server.FJServerUtility;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.application.workspace.SWorkspace;
import com.treestar.lib.core.FJEnvoyPluginInterface;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.util.FJProgress;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * One of these objects is intended to live in the Workspace<Servers> element.
 * Its job is to follow the required FJEnvoyPluginInterface, plus
 * manage FensaZa Envoy specific workspace information.
 * 
 * One of its children is an EnvoyFile element, which if present
 * signifies that this workspace is associated with the given EnvoyFile object.
 */
public class FJEnvoyPlugin implements FJEnvoyPluginInterface
{
	/**
	 * Cast from the `SWorkspace` given to the constructor; it supplies the plugin folder, the
	 * document and its file refs, the sample manager and the frame.
	 */
	private Workspace workspace;
	/**
	 * The plugin's own element, whose `EnvoyFile` and `References` children are read and rewritten
	 * here; the public lookup methods return early when it is null.
	 */
	private SElement element;
	
	public FJEnvoyPlugin(SElement element, SWorkspace workspace)
	{
		this.workspace = (Workspace) workspace;
		
		// This handles the case where 'element' is not the plugin element, but one of its parents
		if (element.getName().equals(getName()))
		{
			this.element = element;
		}
		else
		{
			this.element = element.findAnyChildWithName(getName());
		}
	}
	
	public void setElement(SElement element)
	{
		this.element = element;
	}
	
	private String getName()
	{
		// The simple class name doubles as the XML element name used in every lookup, so renaming
		// or subclassing this class changes which elements are found.
		return this.getClass().getSimpleName();
	}

	public String getServerUrl()
	{
		return AuthML.getEnvoyBaseURL();
	}

	public SElement getElement()
	{
		// Returns a new wrapper named like the plugin element, carrying the server uri and a fixed
		// name, with `this.element` passed through `new SElement` and nested inside.
		SElement envoyElement = new SElement(getName());
		
		envoyElement.setString("uri", getServerUrl());
		envoyElement.setString("name", "FJEnvoyPlugin");
		envoyElement.addContent(new SElement(this.element));
		
		return envoyElement;
	}

	/**
	 * Returns true only when the metadata has a descendant plugin element, meaning the workspace
	 * is linked to Envoy; the plugin folder is repaired along the way.
	 */
	public boolean openWorkspace(SElement metadata)
	{
		try
		{
			String pluginFolder = metadata.getString("pluginFolder");
			File pluginFolderFile = new File(pluginFolder);
			if (!pluginFolderFile.exists())
			/**
			 * The plugin folder no longer exists, so fall back to the unpack folder
			 * and update the metadata.
			 */
			{
				pluginFolderFile = EnvoyUtil.getInstance().getUnpackFolder(workspace, workspace.getDoc().getFileRef());
			}
			// The same absolute path is stored on both the workspace and the metadata, because
			// `updateXMLElement` later derives Envoy paths relative to
			// `workspace.getPluginFolder()`.
			workspace.setPluginFolder(pluginFolderFile.getAbsolutePath());
			metadata.setString("pluginFolder", pluginFolderFile.getAbsolutePath());
		}
		catch (EnvoyException e)
		{
			// On failure the plugin folder is left as it was, and the return value still only
			// reflects whether the plugin element exists.
			e.printStackTrace();
		}
		return metadata.findAnyChildWithName(getName()) != null;
	}

	private EnvoyFile getWorkspaceEnvoyFile(SElement envoyElement)
	{
		// A null result means the workspace is not linked to any Envoy file, and `doSave` then
		// stops without uploading.
		SElement child = envoyElement.getChild("EnvoyFile");
		if (child == null)
		{
			return null;
		}
		EnvoyFile ef = new EnvoyFile();
		ef.setElement(child);
		return ef;
	}

	/**
	 * Looks up the same id in the group listing and returns that file only if its version is
	 * strictly higher; for example, local version 3 against server version 5 returns the server
	 * file, while 3 against 3 returns null.
	 */
	private EnvoyFile checkForNewerWorkspace(EnvoyFile envoyFile)
	{
		if (envoyFile == null)
		{
			return null;
		}
		
		String id = envoyFile.getId();
		if (id == null || id.isEmpty())
		{
			return null;
		}
		
		EnvoyFile ef = findEnvoyFileWithID(id,
				EnvoyUtil.getInstance().getEnvoyGroup(envoyFile.getGroupId()));
		
		if (ef != null && ef.getVersion() > envoyFile.getVersion())
		{
			return ef;
		}
		return null;
	}

	/**
	 * Depth-first search of the group's top-level files and folders; the first match by id wins.
	 */
	private EnvoyFile findEnvoyFileWithID(String id, EnvoyGroup group)
	{
		if (group == null)
		{
			return null;
		}
		
		for (AbstractEnvoyObject childObj : group.getAllFilesAndFolders())
		{
			EnvoyFile result = findEnvoyFileWithID(id, childObj);
			if (result != null)
			{
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Folders are searched recursively; any other object whose id matches is cast to `EnvoyFile`.
	 */
	private EnvoyFile findEnvoyFileWithID(String id, AbstractEnvoyObject obj)
	{
		if (obj instanceof EnvoyFolder)
		{
			for (AbstractEnvoyObject childObj : obj.getAllFilesAndFolders())
			{
				EnvoyFile result = findEnvoyFileWithID(id, childObj);
				if (result != null)
				{
					return result;
				}
			}
		}
		else if (obj.getId().equals(id))
		{
			return (EnvoyFile) obj;
		}
		return null;
	}

	/**
	 * Unlike the search by id, this one walks projects and skips deleted projects.
	 */
	private EnvoyFile findEnvoyFileWithName(EnvoyGroup group, String tsId, String parentId, String envoyPath, String fileName)
	{
		if (group == null)
		{
			return null;
		}
		
		for (EnvoyProject proj : group.getProjects())
		{
			if (proj.isDeleted())
			{
				continue;
			}
			for (AbstractEnvoyObject childObj : proj.getAllFilesAndFolders())
			{
				EnvoyFile result = findEnvoyFileWithName(childObj, tsId, parentId, envoyPath, fileName);
				if (result != null)
				{
					return result;
				}
			}
		}
		
		return null;
	}
	
	private EnvoyFile findEnvoyFileWithName(AbstractEnvoyObject obj, String tsId, String parentId, String envoyPath, String fileName)
	{
		if (obj == null || obj.isDeleted())
		{
			return null;
		}
		
		if (obj instanceof EnvoyFile)
		{
			EnvoyFile ef = (EnvoyFile) obj;
			// A match needs the same taskspace and file name, then either the same parent id (a
			// null `parentId` accepts any) or an `envoyPath` ending with the parent folder's name,
			// e.g. path "Run1/FCS" with parent "FCS"; the suffix test is plain string matching.
			if (ef.getTaskspaceId().equals(tsId) && ef.getName().equals(fileName))
			{
				if (parentId == null || parentId.equals(ef.getParentId()))
				{
					return ef;
				}
				if (envoyPath != null && !envoyPath.isEmpty() && ef.getParent() != null)
				{
					if (envoyPath.endsWith(ef.getParent().getName()))
					{
						return ef;
					}
				}
			}
		}
		else if (obj instanceof EnvoyFolder)
		{
			for (AbstractEnvoyObject childObj : obj.getAllFilesAndFolders())
			{
				EnvoyFile result = findEnvoyFileWithName(childObj, tsId, parentId, envoyPath, fileName);
				if (result != null)
				{
					return result;
				}
			}
		}
		return null;
	}

	public void save(final SElement workspaceElement)
	{
		// While the application is quitting the save runs on the calling thread so it can finish;
		// otherwise it is handed to `WSTaskExecutor`.
		save(workspaceElement, !ApplicationInfo.getApplication().isQuitting());
	}

	private void save(final SElement workspaceElement, boolean backgroundTask)
	{
		if (backgroundTask)
		{
			WSTaskExecutor.execute(new Runnable()
			{
				public void run()
				{
					doSave(workspaceElement);
				}
			});
		}
		else
		{
			doSave(workspaceElement);
		}
	}
	
	private void doSave(final SElement workspaceElement)
	{
		// Authentication comes first because the newer-version check and the later uploads query
		// the server.
		EnvoyUtil.getInstance().authenticateEnvoy();
		
		// `workspaceElement` is the full workspace XML; its plugin element sits under `Servers`,
		// and a workspace with none is not uploaded at all.
		final SElement servers = workspaceElement.getChild("Servers");
		final SElement envoyElement = servers == null ? null : servers.findAnyChildWithName(getName());
		if (envoyElement == null)
		{
			return;
		}
		final EnvoyFile ef = getWorkspaceEnvoyFile(envoyElement);
		if (ef == null)
		{
			return;
		}
		final EnvoyFile newerWorkspace = checkForNewerWorkspace(ef);
		if (newerWorkspace != null)
		{
			String msg = "A newer workspace has been saved in FensaZa Envoy\n";
			final String updatedBy = newerWorkspace.getUpdatedBy();
			String name = EnvoyUtil.getInstance().getNameForUser(updatedBy);
			msg += "by " + name;
			
			String date = newerWorkspace.getUpdatedAt();
			// Reformats the server timestamp (ISO style with milliseconds and zone offset) for the
			// dialog; if parsing fails the raw string is shown.
			SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			SimpleDateFormat formatOut = new SimpleDateFormat("MMM/d/yyyy hh:mm a");
			try
			{
				date = formatOut.format(formatIn.parse(date));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			
			msg += " on " + date + ".\n";
			msg += "Would you like to overwrite it?";
			
			// Declining returns before any XML is changed or any file is uploaded.
			if (!SDialogs.confirm(new DictKey(msg), false))
			{
				return;
			}
		}
		
		final SElement fileRef = envoyElement.getChild("EnvoyFile");
		String envoyPath = null;
		if (fileRef != null)
		{
			envoyPath = fileRef.getString("envoyPath");
			// The `envoyPath` is taken out of the XML to be written and kept as the destination
			// folder for the workspace file itself.
			fileRef.removeAttribute("envoyPath");
			
			if (fileRef.getBool("convertACS"))
			{
				String pluginFolder = workspaceElement.getString("pluginFolder");
				// This map is built from the `References` of `this.element`, not of
				// `envoyElement`, and includes plugin-folder file uris, so converted ACS paths
				// resolve to their recorded uris.
				Map<String, String> map = makeMap(element.getChild("References"), pluginFolder);
				try
				{
					updateACSReferencesToEnvoy(workspaceElement, map);
				}
				catch (EnvoyException e)
				{
					e.printStackTrace();
				}
			}
		}
		final String uploadPath = envoyPath;
		// Keys have no "file:" prefix; the walk below swaps paths found in this map for uris in
		// place and queues every other local file in `uriReferences`.
		Map<String, String> envoyRefMap = makeMap(element.getChild("References"));
		final List<EnvoyFileXMLReference> uriReferences = new ArrayList<EnvoyFileXMLReference>();
		try
		{
			updateUriReferencesToEnvoy(workspaceElement, envoyRefMap, uriReferences);
		}
		catch (EnvoyException e)
		{
			e.printStackTrace();
		}
		
		// One progress step per queued file plus one for the workspace file; the dialog is only
		// started with two or more queued files, e.g. one file gives a maximum of 2 and no dialog.
		final int maxProgress = uriReferences.size() + 1;
		if (maxProgress > 2)
		{
			new FJProgress().startProgress(workspace.getFrame(), new DictKey("Uploading to Envoy"), maxProgress);
		}
		
		// The callback returns a status string. On each failure path it ends the progress, offers
		// an ACS save and returns a message; `progress` is nulled there so the `finally` block
		// does not end it again.
		FJApplication.saveWorkspace((workspace, progress) ->
		{
			try
			{
				if (ef != null && !uriReferences.isEmpty())
				{
					if (!uploadFiles(ef, envoyRefMap, uriReferences, progress))
					{
						if (progress != null)
						{
							progress.endProgress();
							progress = null;
						}
						promptToSaveToACS();
						return "Failed to upload files";
					}
				}
				// Removes `References` and local-only attributes from the XML about to be written,
				// so the uploaded workspace carries none of them.
				envoyElement.removeChild("References");
				
				workspaceElement.removeAttribute("pluginFolder");
				workspaceElement.removeAttribute("nonAutoSaveFileName");
				try
				{
					File localFile = FJEnvoyPlugin.this.workspace.getDoc().getLocalFileRef();
					
					// The workspace XML is written to the document's local file first, and that
					// file is then uploaded to the same group, taskspace and parent as the linked
					// Envoy file.
					new XMLUtil().write(workspaceElement, localFile);
					if (progress != null)
					{
						progress.stepProgress();
					}
					if (!EnvoyUtil.getInstance().upload(localFile, uploadPath,
							ef.getGroupId(), ef.getTaskspaceId(), ef.getParentId(), FJEnvoyPlugin.this.workspace))
					{
						if (progress != null)
						{
							progress.endProgress();
							progress = null;
						}
						promptToSaveToACS();
						return "Failed to upload workspace";
					}
				}
				catch (EnvoyException e)
				{
					e.printStackTrace();
					if (progress != null)
					{
						progress.endProgress();
						progress = null;
					}
					promptToSaveToACS();
					return "Failed to upload workspace";
				}

				// The version is updated only in `this.element`: when a newer server version was
				// overwritten it becomes that version plus one (server 5 gives 6), otherwise the
				// local version plus one (3 gives 4).
				SElement envoyFileElement = element.getChild("EnvoyFile");
				if (envoyFileElement != null)
				{
					envoyFileElement.removeAttribute("envoyPath");
					envoyFileElement.setInt("version", newerWorkspace == null ?
							envoyFileElement.getInt("version") + 1 :
							newerWorkspace.getVersion() + 1);
				}
				
				return "Success";
			}
			finally
			{
				if (progress != null)
				{
					progress.endProgress();
				}
			}
		}, workspace);
	}
	
	/**
	 * Prompt the user to save to ACS
	 * 
	 * Helper method
	 */
	private void promptToSaveToACS()
	{
		// On yes, the analysis is saved through the document's ACS save; on no, nothing further
		// happens.
		if (SDialogs.confirm(new DictKey(
				"FensaZa was unable to upload files to Envoy.\n" +
						"Would you like to save your analysis as an ACS file?")))
		{
			workspace.getDoc().doSaveACS();
		}
	}

	/**
	 * Returns false when the user refuses to continue without missing files, when an upload fails
	 * or throws, or when progress is cancelled; the caller then ends the save and offers an ACS
	 * save.
	 */
	private boolean uploadFiles(EnvoyFile ef, Map<String, String> localRefMap,
			List<EnvoyFileXMLReference> uriReferences, FJProgress progress)
	{
		EnvoyUtil utl = EnvoyUtil.getInstance();
		//	the references found in the workspace are either samples or output files. Upload them.
		List<EnvoyFileXMLReference> badRefs = new ArrayList<EnvoyFileXMLReference>();
		for (EnvoyFileXMLReference ref : uriReferences)
		{
			File localFile = new File(ref.localFilePath);
			if (!localFile.exists())
				badRefs.add(ref);
		}
		// Missing files are listed for the user; on continuing they are dropped from the list, and
		// progress is stepped once for each so the step total still adds up.
		if (!badRefs.isEmpty())
		{
			String msg = "Some files to be uploaded are missing.\nDo you want to continue?\n";
			for (EnvoyFileXMLReference ref : badRefs)
				msg += ref.localFilePath + "\n";
			if (!SDialogs.confirm(new DictKey(msg), false))
				return false;
			uriReferences.removeAll(badRefs);
			for (EnvoyFileXMLReference ref : badRefs)
				if (progress != null)
					progress.stepProgress();
		}
		
		for (EnvoyFileXMLReference ref : uriReferences)
		{
			File localFile = new File(ref.localFilePath);
			if (!localFile.exists())
			{
				// A file can vanish between the two passes; it is only logged and the upload is
				// still attempted.
				System.out.println("FJEnvoyPlugin file to upload does not exist: " + localFile.getAbsolutePath());
			}
			try 
			{
				if (progress != null)
				{
					progress.stepProgress();
				}
				if (!utl.upload(localFile, ref.envoyPath,
						ef.getGroupId(), ef.getTaskspaceId(), ef.getParentId(), workspace))
				{
					return false;
				}
			}
			catch (EnvoyException e) 
			{
				e.printStackTrace();
				return false;
			}
			// Cancellation is checked only after each upload completes.
			if (progress != null && progress.progressIsCancelled())
			{
				return false;
			}
		}
		
		// After uploading, each file is found again in the group listing by taskspace, parent,
		// Envoy path and name. A found file gets its uri written into the XML attribute and a
		// `Reference` added to `this.element`; a file not found keeps its local path and a null
		// `envoyRef`.
		EnvoyGroup group = utl.getEnvoyGroup(ef.getGroupId());
		SElement refs = element.getChild("References");
		if (refs == null)
		{
			refs = new SElement("References");
			element.addContent(refs);
		}
		//	add the uri's for the originating files to metadata
		//	also update the reference in the metadata
		for (EnvoyFileXMLReference xmlRef : uriReferences)
		{
			File localFile = new File(xmlRef.localFilePath);
			EnvoyFile uploadedFile = findEnvoyFileWithName(group, ef.getTaskspaceId(), ef.getParentId(), xmlRef.envoyPath, localFile.getName());
			if (uploadedFile != null)
			{
				String uri = utl.createEnvoyFileRefFromFile(uploadedFile);
				xmlRef.envoyRef = uri;
				// Replace the old path with this new uri
				xmlRef.element.setString(xmlRef.attribName, uri);
				// Record the reference in the metadata
				SElement selem = new SElement("Reference");
				selem.setString("path", localFile.getAbsolutePath());
				selem.setString("uri", uri);
				refs.addContent(selem);
			}
		}
		// Called with every queued reference, including those whose `envoyRef` stayed null.
		updateWorkspaceEnvoyRefs(uriReferences);
		return true;
	}
	
	/**
	 * Points in-memory samples at their Envoy uri, matched by file ref of the local path, and
	 * points imported derived parameters at it, matched by file path. The parameter scan runs over
	 * every sample for each output-file reference.
	 */
	private void updateWorkspaceEnvoyRefs(List<EnvoyFileXMLReference> refs)
	{
		// Update the workspace filerefs as well
		WSSampleMgr sampleMgr = workspace.getSampleMgr();
		for (EnvoyFileXMLReference fref : refs)
		{
			try
			{
				Sample samp = sampleMgr.findSample(FJFileRefFactory.make(fref.localFilePath));
				if (samp != null)
				{
					samp.makeEnvoyReference(fref.envoyRef);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (FJServerUtility.elementMayHaveOutputFile(fref.element.getName()))
			{
				for (Sample samp : sampleMgr.getSamples())
				{
					for (DerivedParameter dp : samp.getDerivedParameters())
					{
						if (dp.isImported())
						{
							ImportedParameter ip = (ImportedParameter) dp;
							if (ip.getFilePath().equals(fref.localFilePath))
							{
								ip.makeEnvoyReference(fref.envoyRef);
							}
						}
					}
				}
			}
			else if ("Image".equals(fref.element.getName()))
			{
				/**
				 * TODO Not yet supported
				 */
			}
		}
	}

	/**
	 * The "file:" prefix is stripped from keys, as `findEnvoyRef` strips it from lookups, so
	 * "file:/data/a.fcs" and "/data/a.fcs" both use the key "/data/a.fcs".
	 */
	private Map<String, String> makeMap(SElement refElement)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (refElement == null)
		{
			return map;
		}
		for (SElement refElem : refElement.getChildren("Reference"))
		{
			String key = refElem.getString("path");
			if (key.startsWith("file:"))
			{
				key = key.substring("file:".length());
			}
			map.put(key, refElem.getString("uri"));
		}
		return map;
	}

	/**
	 * Builds the map of local paths to Envoy uris for the ACS case.
	 * Besides the original path, a file uri is added for each reference;
	 * if the path exists below the plugin folder, the uri of that file is used instead.
	 * 
	 * @param refElement The <References> element of the workspace
	 * @param pluginFolder The pluginFolder attribute of the workspace
	 * @return the map of paths to uris
	 */
	private Map<String, String> makeMap(SElement refElement, String pluginFolder)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (refElement == null)
		{
			return map;
		}
		boolean isWindows = HomeEnv.isWindows();
		for (SElement refElem : refElement.getChildren("Reference"))
		{
			String key = refElem.getString("path");
			String value = refElem.getString("uri");
			// Each reference adds two entries with the same uri: its original path, and a
			// normalized file uri built below.
			map.put(key, value);   // Still put the original in, in case no match
			if (key.startsWith("file:"))
			{
				key = key.substring("file:".length());
			}
			if (isWindows)
			{
				key = UriUtil.cleanupWindowsPrefix(key);
			}
			if (!key.startsWith("/"))   // Make sure the path is absolute
			{
				key = "/" + key;
			}
			// Example: with path "/data/a.fcs" and plugin folder "/tmp/p", if "/tmp/p/data/a.fcs"
			// exists the second key is that file's uri "file:/tmp/p/data/a.fcs"; otherwise it
			// stays "file:/data/a.fcs".
			String newPath = "file:" + key;
			try
			{
				URI uri = new URI(newPath);
				File aFile = new File(uri);
				// The absolute path is nested below the plugin folder, where unpacked ACS contents
				// are looked for.
				File newFile = new File(pluginFolder, aFile.getPath());
				if (newFile.exists())
				{
					newPath = newFile.toURI().toString();
				}
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			map.put(newPath, value);	
		}
		return map;
	}

	/**
	 * Nothing is held per session, so there is nothing to release.
	 */
	public void endSession() {}

	/**
	 * Return the plugin version
	 */
	public String getVersion()
	{
		return "1.1";
	}
	
	/**
	 * Strips "file:" to match the keys built by the single-argument `makeMap`; a null map yields
	 * null, which callers treat as an unknown path.
	 */
	private String findEnvoyRef(String path, Map<String, String> envoyRefMap)
	{
		if (envoyRefMap == null)
		{
			return null;
		}
		if (path.startsWith("file:"))
		{
			path = path.substring("file:".length());
		}
		return envoyRefMap.get(path);
	}
	
	/**
	 * Recursive walk that prunes subtrees `FJServerUtility` reports as free of uris. The attribute
	 * checked depends on the element: `uri`, `importFile` (destination from the element's `name`),
	 * or `url` for `Image` (destination from the grandparent's `name`). Children are visited after
	 * their parent.
	 */
	private void updateUriReferencesToEnvoy(SElement pEl, Map<String, String> envoyRefMap, List<EnvoyFileXMLReference> namesToFileToUpload) throws EnvoyException
	{
		// Short-cut some elements that have no uri in their element or child elements.
		String elemName = pEl.getName();
		if (FJServerUtility.elementAndChildrenDoNotHaveUriOrOutputFileOrServer(elemName))
		{
			return;
		}
		
		if (FJServerUtility.elementMayHaveUri(elemName)) // OK to have a uri in the attribs or children of this element
		{
			updateXMLElement(pEl, "uri", null, envoyRefMap, namesToFileToUpload);
		}
		else if (FJServerUtility.elementMayHaveOutputFile(elemName))
		{
			String envoyPath = null;
			if (pEl.hasAttribute("name"))
			{
				envoyPath = pEl.getString("name");
			}
			updateXMLElement(pEl, "importFile", envoyPath, envoyRefMap, namesToFileToUpload);
		}
		else if ("Image".equals(elemName))
		{
			SElement parent = pEl.getParentSElement();
			SElement grand = parent == null ? null : parent.getParentSElement();
			String envoyPath = null;
			if (grand != null && grand.hasAttribute("name"))
			{
				envoyPath = grand.getString("name");
			}
			updateXMLElement(pEl, "url", envoyPath, envoyRefMap, namesToFileToUpload);
		}
		for (SElement child : pEl.getChildren())
		{
			updateUriReferencesToEnvoy(child, envoyRefMap, namesToFileToUpload);
		}
	}
	
	/**
	 * One pending upload: the XML element and attribute to rewrite, the local absolute path, the
	 * Envoy destination path, and the uri filled in once the upload is found on the server.
	 */
	private class EnvoyFileXMLReference
	{
		SElement element;
		String attribName;
		String localFilePath;
		String envoyRef;
		String envoyPath;
		
		public EnvoyFileXMLReference(SElement el, String attrib, String local, String envoyPath)
		{
			element = el;
			attribName = attrib;
			localFilePath = local;
			this.envoyPath = envoyPath;
		}
		
		public String toString()
		{
			return "Ref:" + attribName + " -> " + localFilePath + " : " + envoyPath;
		}
	}

	/**
	 * ACS variant: tries the exact attribute value, then the value without "file:"; values absent
	 * from the map are left unchanged and nothing is queued.
	 */
	private void updateXMLElement(SElement el, String attribName, Map<String, String> envoyRefMap)
	{
		String file = el.getString(attribName);
		String value = envoyRefMap.get(file);
		if (value == null && file.startsWith("file:"))
		{
			value = envoyRefMap.get(file.substring("file:".length()));
		}
		if (value != null)
		{
			el.setString(attribName, value);
		}
	}
	
	private void updateXMLElement(SElement el, String attribName, String envoyPath, Map<String, String> envoyRefMap, List<EnvoyFileXMLReference> namesToFileToUpload)
	{
		String uriVal = el.getString(attribName);
		// Empty values and values that are already Envoy references are left untouched and never
		// re-uploaded.
		if (uriVal.isEmpty() || uriVal.startsWith("envoyref://"))
		{
			return;
		}
		String envoyRef = findEnvoyRef(uriVal, envoyRefMap);
		if (envoyRef == null)
		{
			/**
			 * Derive the Envoy path from the file's location relative to the plugin folder
			 */
			try
			{
				URI uri = new URI(uriVal);
				File srcFile = new File(uri);
				
				String pluginFolder = workspace.getPluginFolder();
				if (pluginFolder != null && !pluginFolder.isEmpty())
				{
					String parentPath = srcFile.getAbsolutePath();
					// Takes the parent directory by cutting off the name and one separator.
					// Example: plugin folder "/tmp/p" and file "/tmp/p/sub/a.fcs" give "sub", and
					// "Proj/sub" when the `EnvoyFile` has envoyPath "Proj"; files outside the
					// folder keep the caller's `envoyPath`.
					parentPath = parentPath.substring(0,
							parentPath.length() - srcFile.getName().length() - 1);
					// The separator check stops a sibling such as "/tmp/p2" from counting as
					// inside "/tmp/p".
					if (parentPath.equals(pluginFolder) || parentPath.startsWith(pluginFolder + File.separator))
					{
						String candidate = parentPath.substring(pluginFolder.length());
						if (candidate.startsWith(File.separator))
						{
							candidate = candidate.substring(1);
						}
						SElement envoyFileElement = this.element.getChild("EnvoyFile");
						String efPath = envoyFileElement == null ? "" : envoyFileElement.getString("envoyPath");
						if (!efPath.isEmpty())
						{
							candidate = efPath + "/" + candidate;
						}
						candidate = candidate.replaceAll(Matcher.quoteReplacement(File.separator), "/");
						envoyPath = candidate;
					}
				}
				
				// The queued path is the absolute file path; if the uri cannot be parsed, the raw
				// attribute value is queued instead.
				uriVal = srcFile.getAbsolutePath();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			namesToFileToUpload.add(new EnvoyFileXMLReference(el, attribName, uriVal, envoyPath));
		}
		else
		{
			el.setString(attribName, envoyRef);
		}
	}

	/**
	 * Linear scan of `References` with "file:" stripped from both sides; the first matching entry
	 * wins, and null means no element, no table or no match.
	 */
	public String findEnvoyReference(String filePath)
	{
		if (element == null)
		{
			return null;
		}
		SElement refElement = element.getChild("References");
		if (refElement == null)
		{
			return null;
		}
		if (filePath.startsWith("file:"))
		{
			filePath = filePath.substring("file:".length());
		}
		for (SElement refElem : refElement.getChildren())
		{
			String key = refElem.getString("path");
			if (key.startsWith("file:"))
			{
				key = key.substring("file:".length());
			}
			
			if (key.equals(filePath))
			{
				return refElem.getString("uri");
			}
		}
		return null;
	}
	
	/**
	 * Reverse lookup by exact uri comparison; returns the first matching path.
	 */
	public String findLocalReference(String uri)
	{
		if (element == null)
		{
			return null;
		}
		SElement refElement = element.getChild("References");
		if (refElement == null)
		{
			return null;
		}
		for (SElement refElem : refElement.getChildren())
		{
			if (refElem.getString("uri").equals(uri))
			{
				return refElem.getString("path");
			}
		}
		return null;
	}

	/**
	 * An existing entry with the same uri gets the new path instead of a second entry; a missing
	 * `References` element is created.
	 */
	public void updateLocalReference(String path, String uri)
	{
		if (element == null)
		{
			return;
		}
		SElement refElement = element.getChild("References");
		if (refElement == null)
		{
			refElement = new SElement("References");
			element.addContent(refElement);
		}
		for (SElement refElem : refElement.getChildren())
		{
			if (refElem.getString("uri").equals(uri))
			{
				refElem.setString("path", path);
				return;
			}
		}
		SElement refElem = new SElement("Reference");
		refElem.setString("path", path);
		refElem.setString("uri", uri);
		refElement.addContent(refElem);
	}

	/**
	 * Adds, merges attributes into, or removes the `EnvoyFile` child depending on the argument.
	 * Each map entry is then appended as a new `Reference` without checking for existing ones, so
	 * the lookups above return whichever match comes first.
	 */
	public void updateEnvoyWorkspace(SElement envoyFileElement, Map<String, String> envoyRefMap)
	{
		SElement child = element.getChild("EnvoyFile");
		if (envoyFileElement != null)
		{
			if (child == null)
			{
				element.addContent(envoyFileElement);
			}
			else
			{
				child.copyAttributes(envoyFileElement);
			}
		}
		else
		{
			if (child != null)
			{
				element.removeContent(child);
			}
		}
		
		if (envoyRefMap == null || envoyRefMap.isEmpty())
		{
			return;
		}
		
		SElement refs = element.getChild("References");
		if (refs == null)
		{
			refs = new SElement("References");
			element.addContent(refs);
		}
		for (String key : envoyRefMap.keySet())
		{
			SElement selem = new SElement("Reference");
			selem.setString("path", key);
			selem.setString("uri", envoyRefMap.get(key));
			refs.addContent(selem);
		}
	}
	
	public String toString()
	{
		return element.toString();
	}

	/**
	 * Mirrors `updateUriReferencesToEnvoy` with the same pruning and attribute choice, but only
	 * substitutes values found in the map and queues no uploads.
	 */
	private void updateACSReferencesToEnvoy(SElement pEl, Map<String, String> envoyRefMap) throws EnvoyException
	{
		// Short-cut some elements that have no uri in their element or child elements.
		String elemName = pEl.getName();
		if (FJServerUtility.elementAndChildrenDoNotHaveUriOrOutputFileOrServer(elemName))
		{
			return;
		}
		
		if (FJServerUtility.elementMayHaveUri(elemName)) // OK to have a uri in the attribs or children of this element
		{
			updateXMLElement(pEl,
					"uri",
					envoyRefMap);
		}
		else if (FJServerUtility.elementMayHaveOutputFile(elemName))
		{
			updateXMLElement(pEl,
					"importFile",
					envoyRefMap);
		}
		else if ("Image".equals(elemName))
		{
			updateXMLElement(pEl,
					"url",
					envoyRefMap);
		}
		for (SElement child : pEl.getChildren())
		{
			updateACSReferencesToEnvoy(child,
					envoyRefMap);
		}
	}
}
