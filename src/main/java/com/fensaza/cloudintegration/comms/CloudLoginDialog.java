/*
 * Shows the cloud login panel in a modal, fixed-size dialog, attached as a sheet when an owner
 * frame is given. buildDialog fills the panel's message from the auth info held here and then
 * packs the dialog. An OK command closes it, and activated links open through Help.help.
 */
package com.fensaza.cloudintegration.comms;

import com.treestar.lib.FJCommand;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FJFrame;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.net.Help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class CloudLoginDialog extends FJDialog implements ActionListener, HyperlinkListener {
	private static final long serialVersionUID = 1L;

	private CloudLoginPanel panel;
	private CloudAuthInfo authInfo = CloudAuthInfo.getInstance();

	public CloudLoginDialog(FJFrame owner) {
		super(owner);
		SDialogs.setSheet(owner, this);
		buildDialog();
	}

	public CloudLoginDialog() {
		super();
		buildDialog();
	}

	/**
	 * The given auth info only supplies the initial message; the panel built in buildDialog works
	 * with the shared instance.
	 */
	public CloudLoginDialog(CloudAuthInfo authInfo) {
		this.authInfo = authInfo;
		buildDialog();
	}

	public void buildDialog() {
		setModal(true);
		setResizable(false);
		setTitle("FensaZa Cloud Login");
		setIconImage(IconUtil.iconToImage(ApplicationInfo.getApplication().getAppIcon()));
		panel = new CloudLoginPanel(this);
		panel.updateUserMessage(authInfo.getUserMessage());
		add(panel);

		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
		pack();

		panel.adjust();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (FJCommand.OK.match(e.getActionCommand())) {
			dispose();
		}
	}

	public void hyperlinkUpdate(final HyperlinkEvent e) {
		final HyperlinkEvent.EventType type = e.getEventType();
		// Only clicks (ACTIVATED) open a link; hover enter and exit events are ignored.
		if (type == HyperlinkEvent.EventType.ACTIVATED) {
			Help.help(e.getDescription());
		}
	}
}
