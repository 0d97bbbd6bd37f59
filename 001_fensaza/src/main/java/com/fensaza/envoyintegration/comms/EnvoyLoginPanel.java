/*
 * Sign-in panel used by EnvoyLoginDialog, filling CloudLoginPanel's builder hooks for the button
 * row, link row, logo and heading. Submit copies the trimmed credentials into the inherited
 * cloudAuthInfo and validates them. It then closes the parent dialog and sends a login request
 * through a new EnvoyAPI, and a successful response makes cloudAuthInfo save the username. Invalid
 * input keeps the dialog open and shows invalidInputMessage in red. Cancel marks an
 * EnvoyLoginDialog parent as canceled before closing it.
 */
package com.fensaza.envoyintegration.comms;

import com.bdrc.BDRC_API;
import com.bdrc.comms.BDRC_Response;
import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.fensaza.engine.auth.fjcloud.CloudLoginPanel;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.icons.FJImageIcon;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ImageIcon;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public class EnvoyLoginPanel extends CloudLoginPanel {
	
	private static final long serialVersionUID = 1L;
	
	public static String bdIcon = "BD_logo.png";

	public EnvoyLoginPanel(FJDialog parent) {
		super(parent);
	}

	/**
	 * Configures the Submit / Cancel box at the bottom of the panel
	 */
	protected Box createButtonBox() {
		// A 40-pixel rigid gap separates Cancel on the left from Submit on the right.
		Dimension xLargePadding = new Dimension(40, 1);
		
		Box buttonBox = SwingUtil.hbox(new Component[]{
				cancelButton, Box.createRigidArea(xLargePadding), submitButton
			});
				
		setButtonAttributes(cancelButton);
		setButtonAttributes(submitButton);
		
		return buttonBox;
	}
	
	protected Box makeLinksBox()
	{		
		Component signUp = makeLink(AuthML.getSignupForCloudHTML());
		// The link widths of 100 and 80 pixels, with glue between them, sit inside the 340 by 40
		// box set below.
		SwingUtil.setSizes(new Dimension(100, 20), signUp);
		Component learnMore = makeLink(AuthML.getLearnMoreEnvoyHTML());
		SwingUtil.setSizes(new Dimension(80, 20), learnMore);
		Box b = SwingUtil.hbox(new Component[]{
				signUp, Box.createHorizontalGlue(), learnMore});
		
		SwingUtil.setSizes(new Dimension(340, 40), b);
		return b;
	}
	
	protected FJLabel makeIconLabel()
	{
		// The logo is loaded from bdIcon relative to this class and scaled to 67 by 67 pixels.
		ImageIcon newBDIcon = gifIconifier(bdIcon);
		ResizableIcon icon = new FJImageIcon(IconUtil.iconToImage(newBDIcon));
		icon.setDimension(new Dimension(67, 67));

		final FJLabel iconLabel = new FJLabel();
		iconLabel.setIcon(icon);

		return iconLabel;
	}
	
	protected FJLabel makeSignInLabel()
	{
		FJLabel signInLabel = new FJLabel("Sign in to BD Research Cloud with your FensaZa Portal ID");
		signInLabel.setFont(FontUtil.SansSerif14);
		return signInLabel;
	}
	

	/**
	 * Attaches listeners to the Submit / Cancel buttons
	 */
	protected void attachListeners()
	{
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Both values are trimmed, so leading or trailing spaces typed into the password
				// are dropped too.
				cloudAuthInfo.setUsername(usernameField.getText().trim());
				cloudAuthInfo.setPassword(passwordField.getText().trim());
				
				if (userInputIsValid()) {
					if (parentDialog == null)
					{
						resetParent();
					}
					// The dialog closes before the login request is sent. The outcome is therefore
					// not shown in this panel but recorded in cloudAuthInfo: the username is saved
					// on success, and the connection message is appended when
					// AuthML.canConnectToCloud is false.
					parentDialog.dispose();
					
					BDRC_API api = new EnvoyAPI(EnvoyUtil.createBDRC_State());
					if (AuthML.canConnectToCloud()) 
					{
						BDRC_Response response = api.submitLoginRequestToCloud();
						if (response.success) {
							cloudAuthInfo.saveUsername();
						}
					}
					else 
					{
						cloudAuthInfo.appendToUserMessage(AuthML.CANNOT_CONNECT_TO_CLOUD);
						System.out.println("***** cannot connect to cloud");
					}
				}
				else
				{
					// input fields contain bad data
					// redraw dialog listing the problems
					updateUserMessage("<html><font size=-1 style=\"color:red; text-align:center;\">"
										+ invalidInputMessage + 
										"</font><br></html>");
					System.out.println("DEBUG: login failed. message: " + invalidInputMessage);
				}
			}
		});
		
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A parent that is not an EnvoyLoginDialog is disposed only when it had to be
				// found through resetParent. An EnvoyLoginDialog parent is always marked canceled
				// and then disposed.
				if (parentDialog == null)
				{
					resetParent();
					parentDialog.dispose();
				}
				if (parentDialog instanceof EnvoyLoginDialog) {
					((EnvoyLoginDialog) parentDialog).setCanceled(true);
					parentDialog.dispose();
				}
			}
		});
		
		// attach handler for enter and Esc
		attachKeyListener();
	}
	
	public static ImageIcon gifIconifier(String iconLocation) {
		// The path is resolved relative to this class's package unless it starts with a slash.
		URL iconUrl = EnvoyLoginPanel.class.getResource(iconLocation);
		return new ImageIcon(iconUrl);
	}
	
	public static ResizableIcon newPng(String pngIcon) {

        // The icon name is built from the "png" folder and pngIcon plus ".png"; for example,
        // "BD_logo" requests "BD_logo.png" in that folder.
        return new FJImageIcon(IconUtil.iconToImage(IconUtil.getFullyNamedIcon(FileUtil.concat("png", pngIcon+".png"))));

	}
	
}
