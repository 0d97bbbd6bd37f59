/*
 * Browser window that takes its auth info, state, dialog state and filter from a
 * FensaZaBDRC_Controller. It sends add, open and save actions back to the controller and closes
 * itself after each one.
 */
package com.fensaza.bdrc;

import com.bdrc.gui.frame.BDRC_FileBrowser;
import com.bdrc.model.AbstractBDRC_Object;
import com.fensaza.envoyintegration.EnvoyUtil;

import java.util.List;

public class FensaZaBDRC_FileBrowser extends BDRC_FileBrowser {

	private FensaZaBDRC_Controller controller;
	
	public FensaZaBDRC_FileBrowser(FensaZaBDRC_Controller ctlr) {
		super (ctlr.getAuthInfo(), ctlr.getBDRC_State(),
				ctlr.getDialogState(), ctlr.getObjectFilter());
		controller = ctlr;
	}

	public void doAdd(List<AbstractBDRC_Object> objects) {
		controller.doAdd(objects);
		doCancel();
	}

	public void doOpen(AbstractBDRC_Object obj) {
		controller.doOpen(obj);
		doCancel();
	}

	public void doSave(AbstractBDRC_Object obj, String saveName) {
		controller.doSave (obj, saveName);
		doCancel();
	}

	public void doCancel() {
		// Before the window is hidden and disposed, browsingPanel is unregistered from state
		// events and the state's selections are saved through EnvoyUtil.
		controller.getBDRC_State().unregisterForEvents(browsingPanel);
		EnvoyUtil.saveBDRC_StateSelections(controller.getBDRC_State());
		setVisible(false);
		dispose();
	}


}
