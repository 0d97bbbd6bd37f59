/*
 * Adapts the base cloud sign-in panel for Envoy with its own icon, heading, link row and
 * cancel/submit button row, and wires the two buttons. Submit stores the trimmed credentials in
 * the shared auth info and validates them. If they are valid, it closes the parent dialog, resets
 * the token and error code, and sends the sign-in request through EnvoyAPI when the cloud is
 * reachable. Cancel marks an EnvoyLoginDialog as canceled and closes it.
 */
package com.fensaza.envoyintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.cloudintegration.comms.CloudLoginPanel;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public class EnvoyLoginPanel extends CloudLoginPanel {

    private static final long serialVersionUID = 1L;

    public EnvoyLoginPanel(FJDialog parentDialog) {

        super(parentDialog);

    }


    protected Box createButtonBox() {
        // Puts a 40-pixel gap between the cancel and submit buttons.
        Dimension hspace = new Dimension(40, 1);

        Box buttonBox = SwingUtil.hbox(new Component[]{cancelButton, Box.createRigidArea(hspace), submitButton});

        setButtonAttributes(cancelButton);
        setButtonAttributes(submitButton);

        return buttonBox;
    }

    /**
     * The fixed 100 and 80 pixel widths with glue between them push the two links to opposite ends
     * of the 340-pixel box.
     */
    protected Box makeLinksBox() {
        Component signUp = makeLink(AuthML.getSignupForCloudHTML());
        SwingUtil.setSizes(new Dimension(100, 20), signUp);
        Component learnMore = makeLink(AuthML.getLearnMoreEnvoyHTML());
        SwingUtil.setSizes(new Dimension(80, 20), learnMore);
        Box box = SwingUtil.hbox(signUp, Box.createHorizontalGlue(), learnMore);
        SwingUtil.setSizes(new Dimension(340, 40), box);
        return box;
    }

    protected FJLabel makeIconLabel() {
        ResizableIcon icon = IconUtil.png("envoy");
        icon.setDimension(new Dimension(67, 67));
        FJLabel iconLabel = new FJLabel();
        iconLabel.setIcon(icon);
        return iconLabel;
    }

    protected FJLabel makeSignInLabel() {
        FJLabel signIn = new FJLabel("Sign in to FensaZa Envoy with your FensaZa Portal ID");
        signIn.setFont(FontUtil.SansSerif14);
        return signIn;
    }

    protected void attachListeners() {
        submitButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Credentials are stored before validation, so they stay in the auth info even
                // when the input is rejected.
                cloudAuthInfo.setUsername(usernameField.getText().trim());
                cloudAuthInfo.setPassword(passwordField.getText().trim());

                if (userInputIsValid()) {
                    // Restores the parent when it is missing, so the dispose below has a dialog to
                    // close.
                    if (parentDialog == null)
                        resetParent();
                    // The dialog closes before the request is sent, with canceled still false, so
                    // the caller sees a submission.
                    parentDialog.dispose();
                    // Clears any earlier token so a failed or unsent sign-in leaves none behind.
                    cloudAuthInfo.setJWT(null);
                    // Counts as failed until a sign-in reply clears it (a network error gives none).
                    cloudAuthInfo.setCloudErrorCode("no reply");
                    EnvoyAPI api = new EnvoyAPI();
                    // When the cloud is unreachable no request is sent, and the error code stays
                    // at its failed value.
                    if (AuthML.canConnectToCloud()) {
                        api.submitLoginRequestToCloud();
                    }
                    else {
                        cloudAuthInfo.appendToUserMessage(AuthML.CANNOT_CONNECT_TO_CLOUD);
                        System.out.println("***** cannot connect to cloud");
                    }
                }
                else {
                    // Invalid input keeps the dialog open and shows the message in small red text.
                    updateUserMessage("<html><font size=-1 style=\"color:red; text-align:center;\">" + invalidInputMessage + "</font><br></html>");
                    System.out.println("DEBUG: login failed. message: " + invalidInputMessage);
                }
            }
        });

        cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (parentDialog == null)
                    resetParent();

                // Only an EnvoyLoginDialog parent is marked canceled and closed; any other parent
                // stays open.
                if (parentDialog instanceof EnvoyLoginDialog) {
                    ((EnvoyLoginDialog) parentDialog).setCanceled(true);
                    parentDialog.dispose();
                }

            }
        });

        attachKeyListener();
    }
}
