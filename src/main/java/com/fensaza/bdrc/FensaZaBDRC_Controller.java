/*
 * Connects a Workspace to the cloud file browser. It holds the auth info, the FensaZa_BDRC_State,
 * and the dialog state and filter that FensaZaBDRC_FileBrowser reads through the getters when open
 * builds it. The constructor and open both require loginIfNeeded to succeed. open then stops for
 * demo-mode accounts, fetches organizations if none are cached, and shows the browser. The
 * browser's add, open and save actions come back to doAdd, doOpen and doSave, which pass the
 * chosen objects to EnvoyUtil for the current state and catch its EnvoyException.
 */
package com.fensaza.bdrc;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_State;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.fensaza.envoyintegration.BDRC_ControllerInterface;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.FensaZa_BDRC_State;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.logging.ActionLoggerManager;
import com.treestar.lib.logging.SimpleLoggable;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for FensaZa.
 */

public class FensaZaBDRC_Controller implements BDRC_ControllerInterface {

	private Workspace workspace;
	private FensaZa_BDRC_State bdrcState;
	private FensaZaBDRC_CloudAuthInfo bdrcCloudAuthInfo;
	private BDRC_DialogState dialogState;
	private BDRC_ObjectFilter objectFilter;
	
	public FensaZaBDRC_Controller(Workspace wsp) {
		workspace = wsp;
		bdrcCloudAuthInfo = new FensaZaBDRC_CloudAuthInfo();
		if (!loginIfNeeded())
			return;
		// bdrcState is built only after a successful login.
		bdrcState = EnvoyUtil.createBDRC_State(true, bdrcCloudAuthInfo);
	}
	
	public void open(BDRC_DialogState dState, BDRC_ObjectFilter filter)
	{
		if (!loginIfNeeded())
			return;
		// A login that failed in the constructor left the state unset.
		if (bdrcState == null)
			bdrcState = EnvoyUtil.createBDRC_State(true, bdrcCloudAuthInfo);
		
		// These must be stored before the browser is constructed, because its constructor reads
		// them through the getters.
		dialogState = dState;
		objectFilter = filter;
		// A demo-mode account gets a notice with the sign-up URL and no browser.
		boolean unAuthenticated = CloudAuthInfo.getInstance().isDemoMode();
		if (unAuthenticated) {
			final String msg = "Before using BD Research Cloud, please create/activate your account by signing up here: "
					+ EnvoyUtil.getBDRCWebURL();
			SDialogs.notify(msg);
			return;
		}
		
		// get user organizations
		if (bdrcState.getOrganizations().isEmpty()) {
			bdrcState.fetchUserOrganizations(bdrcCloudAuthInfo);
		}
		
		// An empty list even after the fetch produces a notice naming the user, or "Unknown", but
		// the browser still opens.
		if (bdrcState.getOrganizations().isEmpty()) {
			String user = "Unknown";
			if (BDRC_State.getUser() != null) 
				user = BDRC_State.getUser().getUsername();
			
			SDialogs.notify("Did not find any organizations for\n" + user);
		}

		// When a workspace is attached, the anonymous subclass offers its name as the default file
		// name.
		FensaZaBDRC_FileBrowser browser = new FensaZaBDRC_FileBrowser(this) {
			@Override
			public String getDefaultFileName() {
				return workspace != null ? workspace.getName() : super.getDefaultFileName();
			}	
		};
		if (workspace != null)
			WindowManager.centerOnFrame(browser, workspace.getFrame());
		browser.setVisible(true);
	}

	public FensaZaBDRC_CloudAuthInfo getAuthInfo() {
		return bdrcCloudAuthInfo;
	}
	public FensaZa_BDRC_State 	 getBDRC_State () {
		return bdrcState;
	}
	public BDRC_DialogState getDialogState () {
		return dialogState;
	}
	public BDRC_ObjectFilter getObjectFilter () {
		return objectFilter;
	}
	
	public boolean loginIfNeeded()
	{
		// Each call builds a new EnvoyAPI from the current bdrcState. Only a successful result is
		// logged, as a bdrcAuth action with value true.
		boolean authed = new EnvoyAPI (bdrcState).openLoginDialogIfNeeded();
		if (authed) {
			ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable(
					"bdrcAuth", "true", ""));
		}
		return authed;
	}

	public void doAdd(List<AbstractBDRC_Object> objects) {

		// Only BDRC_File entries are passed on, in their original order. Other objects are
		// dropped.
		List<BDRC_File> fcsFilesList = new ArrayList<BDRC_File>();
		for (AbstractBDRC_Object object : objects) {
			if (object instanceof com.bdrc.model.BDRC_File) {
				fcsFilesList.add((BDRC_File) object);
			}
		}

		try {
			EnvoyUtil.getInstance(getBDRC_State()).addSamplesFromEnvoy(null, workspace, fcsFilesList);
		} catch (EnvoyException e) {
			e.printStackTrace();
		}
	}
	
	public void doOpen(AbstractBDRC_Object obj) {

		if (workspace != null)
			workspace.getJFrame().setStatus("Downloading " + obj.getName(), 5000);
		try {
			// obj must be a BDRC_File, because the cast is outside the EnvoyException catch.
			EnvoyUtil.getInstance(getBDRC_State()).openWorkspaceFromEnvoy((BDRC_File) obj, false);
		} catch (EnvoyException e) {
			e.printStackTrace();
		}
	}

	public void doSave(AbstractBDRC_Object obj, String workspaceName) {
		// for save, upload workspace
		String path = obj.getFolderPath();
		// For example, "run1" becomes "run1.wsp" and "run1.wsp" is kept. The test is
		// case-sensitive, so "run1.WSP" becomes "run1.WSP.wsp".
		if (!workspaceName.endsWith(".wsp"))
			workspaceName += ".wsp";
		try {
			EnvoyUtil.getInstance(getBDRC_State()).saveToEnvoy(workspace, workspaceName, path);
		} catch (EnvoyException e) {
			e.printStackTrace();
			// A save failure is reported to the user as well as printed, whereas add and open
			// failures are only printed.
			SDialogs.notify("The workspace was not saved to BD Research Cloud.\n" + e.getMessage());
		}
	}
	
}
