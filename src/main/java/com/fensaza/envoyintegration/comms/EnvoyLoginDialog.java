/*
 * Shows a modal, fixed-size sign-in dialog that wraps an EnvoyLoginPanel and starts the panel's
 * message from the error state held in CloudAuthInfo. The caller builds and shows it, and after it
 * closes reads getCanceled to tell a cancel from a submission. The panel's cancel button and this
 * dialog's window-close handler set that flag before disposing. Hyperlink clicks from the panel
 * open help.
 */
package com.fensaza.envoyintegration.comms;

import com.fensaza.cloudintegration.comms.CloudAuthInfo;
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
    /**
     * Stays false unless the window is closed or the panel's cancel button is pressed, so closing
     * by submit or OK reads as not canceled.
     */
    private boolean canceled = false;

    public EnvoyLoginDialog(FJFrame frame) {
        super(frame);
        SDialogs.setSheet(frame, this);
        this.authInfo = CloudAuthInfo.getInstance();
        buildDialog();
    }


    /**
     * Builds without an owner frame, so the sheet setup in the other constructor is skipped.
     */
    public EnvoyLoginDialog() {
        this.authInfo = CloudAuthInfo.getInstance();
        buildDialog();
    }

    public void buildDialog() {
        this.setModal(true);
        this.setResizable(false);
        this.setTitle("FensaZa Portal Sign In");
        this.panel = new EnvoyLoginPanel(this);
        // Carries a message left by an earlier failed attempt into the new dialog; otherwise the
        // message is set to empty so no old text remains.
        if (authInfo.hasErrorMessage()){
            panel.updateUserMessage(authInfo.getUserMessage());
        }
        else {
            panel.updateUserMessage("");
        }
        this.add(panel);

        panel.setBorder(BorderFactory.createEmptyBorder(20,20,10,20));
        // Fixes the size at 640 by 390 before pack so the layout is computed against it, and
        // adjust then runs on the laid-out panel.
        SwingUtil.setSizes(new Dimension(640, 390), this);

        pack();
        panel.adjust();

        addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }

            // Closing from the title bar counts as a cancel, the same as the panel's cancel
            // button.
            public void windowClosing(WindowEvent e) {
                setCanceled(true);
                dispose();
            }

            public void windowClosed(WindowEvent e) {
                dispose();
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });

    }

    public void hyperlinkUpdate(HyperlinkEvent evt) {

        // Only a click opens help; hover enter and exit events are ignored, and the link's
        // description is what gets passed.
        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            Help.help(evt.getDescription());
        }
    }

    public void actionPerformed(ActionEvent evt) {

        // The OK command closes the dialog without touching the canceled flag.
        if (FJCommand.OK.match(evt.getActionCommand())) {
            dispose();
        }
    }

    public boolean getCanceled() { return canceled;}

    public void setCanceled(boolean b) {
        canceled = b;
    }

}
