/*
 * Modal, fixed-size sign-in dialog that hosts an EnvoyLoginPanel and records in canceled whether
 * the user backed out. Both constructors read the CloudAuthInfo singleton before calling
 * buildDialog, which shows any pending error message from that singleton in the panel. The panel's
 * buttons close the dialog. Closing it from the window frame sets canceled to true first, so
 * callers can tell a cancel from a submit.
 */
package com.fensaza.envoyintegration.comms;

import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.lib.FJCommand;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FJFrame;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.net.Help;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class EnvoyLoginDialog extends FJDialog implements ActionListener, HyperlinkListener {

	private static final long serialVersionUID = 1L;
	private EnvoyLoginPanel panel;
	private CloudAuthInfo authInfo;
	public boolean canceled = false;
	
	public EnvoyLoginDialog(FJFrame fjFrame) {
		super(fjFrame);
		authInfo = CloudAuthInfo.getInstance();
		// Attaches the dialog as a sheet of the owner frame before its content is built.
		SDialogs.setSheet(fjFrame, this);
		buildDialog();
	}
	
	/**
	 * Form with no owner frame, used by FensaZaBDRC_CloudAuthInfo.
	 */
	public EnvoyLoginDialog() {
		authInfo = CloudAuthInfo.getInstance();
		this.setCanceled(false);
		buildDialog();
	}

	public void buildDialog()
	{			
		setModal(true);
		setResizable(false);
		
		setTitle("FensaZa Portal Sign In");
		panel = new EnvoyLoginPanel(this);
		// With no stored error, the message area is set to an empty string.
		if (authInfo.hasErrorMessage())
			panel.updateUserMessage (authInfo.getUserMessage());
		else
			panel.updateUserMessage("");
		
	    add(panel);
	      
	    panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
	    
	    // The size is fixed at 640 by 390 before pack, and panel.adjust runs after pack has laid
	    // out the components.
	    SwingUtil.setSizes( new Dimension(640,390), new Component[]{this});
	    pack();
	    panel.adjust();
	    this.addWindowListener(new WindowListener()
		{
			public void windowOpened(WindowEvent e) {}
			// Closing from the window frame counts as a cancel.
			public void windowClosing(WindowEvent e) {
				setCanceled(true);
				dispose();
			}
			public void windowClosed(WindowEvent e) {
				dispose();
			}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
	}
	@Override
	public void hyperlinkUpdate(HyperlinkEvent evt) {
		// Only activated links are handled, and the link description is passed to Help.help. Enter
		// and exit events are ignored.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			Help.help(evt.getDescription());
        }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the OK command closes the dialog, and canceled is left as it was.
		if (FJCommand.OK.match(e.getActionCommand())){
			dispose();
		}
		
	}
	public boolean getCanceled() {
		return canceled;
	}
	public void setCanceled(boolean b) {
		canceled = b;
	}
	
	
}
