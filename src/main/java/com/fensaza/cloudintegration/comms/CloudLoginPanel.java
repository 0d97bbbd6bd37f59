/*
 * Builds the sign-in form and turns its buttons and keys into cloud actions. Sign In copies the
 * trimmed username and password into the auth info and checks that neither is empty. It then
 * closes the parent dialog, clears the JWT, and either sends a login request or falls back to a
 * heartbeat, depending on whether the cloud can be reached. Demo Mode logs out and switches the
 * API to demo mode, and Cancel quits the application. Enter and Escape anywhere in the form click
 * Sign In and Cancel. The message pane shows the auth info's HTML user message and can be
 * refreshed with updateUserMessage.
 */
package com.fensaza.cloudintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.treestar.fensaza.engine.EngineManager;
import com.treestar.fensaza.licensing.FJMultiEngineLicenseState;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.gui.text.FJTextField;
import com.treestar.lib.net.Help;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Login panel for FensaZa Cloud credentials, with demo mode and cancel options.
 *
 */

public class CloudLoginPanel extends FJPanel implements ChangeListener,
		HyperlinkListener {

	private static final long serialVersionUID = 1L;

	private CloudAPI cloudAPI;
	protected FJDialog parentDialog;
	protected CloudAuthInfo cloudAuthInfo;

	private JEditorPane messageLabel;

	private FJLabel usernameLabel = new FJLabel("Username: ");
	protected FJTextField usernameField;
	private FJLabel passwordLabel = new FJLabel("Password: ");
	protected JPasswordField passwordField;

	static String CLOUD = "FensaZa Cloud Login";
	static String DEMO = "Use Demo mode";

	protected FJButton submitButton = new FJButton ("Sign In");
	private FJButton demoButton = new FJButton ("Demo Mode");
	protected FJButton cancelButton = new FJButton ("Cancel");

	protected String invalidInputMessage;

	/**
	 * Leaves the API, auth info, fields and GUI unset; buildGui runs only from the CloudAPI
	 * constructor.
	 */
	public CloudLoginPanel() {
	}

	public CloudLoginPanel(CloudAPI cloudAPI) {
		this.cloudAPI = cloudAPI;
		cloudAuthInfo = cloudAPI.getAuthInfo();
		// The fields start with the stored username, read from the "License" preferences at
		// startup, and the stored password.
		usernameField = new FJTextField(this.cloudAPI.getAuthInfo().getUsername());
		passwordField = new JPasswordField(this.cloudAPI.getAuthInfo().getPassword());
		buildGui();
	}

	public CloudLoginPanel(FJDialog parent) {
		// The API gets null as its first argument plus the shared auth info, so this panel and a
		// default CloudLoginDialog share the same state.
		this(new CloudAPI(null, CloudAuthInfo.getInstance()));
		parentDialog = parent;
	}

	protected void resetParent(){
		// Requires the panel to be inside an FJDialog already; any other root pane parent fails
		// the cast.
		parentDialog = (FJDialog) getRootPane().getParent();
	}

	private void buildGui() {
		Dimension vBoxRigidArea = new Dimension(1, 15);
		Dimension vBoxRigidAreaSmall = new Dimension(1,5);
		Dimension hBoxRigidArea = new Dimension(15, 1);

		setFocusable(true);
		setFieldSize(usernameField);
		setFieldSize(passwordField);
		messageLabel = makeMessagePanel();

		add(SwingUtil.vbox(
				SwingUtil.hbox(
						makeIconLabel(),
						Box.createRigidArea(hBoxRigidArea),
						makeSignInLabel()
				),
				Box.createRigidArea(vBoxRigidAreaSmall),
				messageLabel,
				Box.createRigidArea(vBoxRigidAreaSmall),
				SwingUtil.hbox(
						SwingUtil.vbox(
								Box.createRigidArea(vBoxRigidAreaSmall),
								usernameLabel,
								Box.createRigidArea(vBoxRigidArea),
								passwordLabel,
								Box.createRigidArea(vBoxRigidArea)
						),
						SwingUtil.vbox(
								usernameField,
								Box.createRigidArea(vBoxRigidAreaSmall),
								passwordField,
								Box.createRigidArea(vBoxRigidAreaSmall)
						)
				),
				Box.createRigidArea(vBoxRigidAreaSmall),
				makeLinksBox(),
				Box.createRigidArea(vBoxRigidAreaSmall),
				Box.createHorizontalGlue(),
				createButtonBox()
		));
		// Listeners are attached last, once the buttons and fields are in the layout.
		attachListeners();
	}

	protected Box createButtonBox() {
		Dimension hBoxRigidArea = new Dimension(15, 1);
		return SwingUtil.hbox(
				cancelButton,
				Box.createRigidArea(hBoxRigidArea),
				demoButton,
				Box.createRigidArea(hBoxRigidArea),
				submitButton
		);
	}

	protected Box makeLinksBox() {
		return SwingUtil.vbox(
				SwingUtil.hbox(
						Box.createHorizontalGlue(),
						makeLink(AuthML.getSignupForCloudHTML())
				),
				SwingUtil.hbox(
						Box.createHorizontalGlue(),
						makeLink(AuthML.getLearnMoreHTML())
				)
		);
	}

	// no icon here; subclasses may show one
	protected FJLabel makeIconLabel() {
		return new FJLabel();
	}

	protected FJLabel makeSignInLabel() {
		FJLabel signIn = new FJLabel(CLOUD);
		signIn.setFont(FontUtil.SansSerif14);
		return signIn;
	}

	protected void setButtonAttributes(FJButton button) {
		button.setFont(FontUtil.SansSerif14);
		SwingUtil.setSizes(new Dimension(100, 28), button);
	}

	private JEditorPane makeMessagePanel() {
		// The pane starts with the auth info's message, which is the default prompt when no
		// message is set.
		JEditorPane message = new JEditorPane("text/html", cloudAuthInfo.getUserMessage());
		message.setFont(FontUtil.Serif16);
		message.addHyperlinkListener(this);
		message.setEditable(false);
		message.setOpaque(false); // transparent so the dialog panel background shows through
		return message;
	}
	// an HTML link; a click opens its href with Help.help (hyperlinkUpdate)
	protected Component makeLink(String html) {
		JEditorPane link = new JEditorPane("text/html", html);
		link.setFont(FontUtil.Serif16);
		link.addHyperlinkListener(this);
		link.setEditable(false);
		link.setOpaque(false); // transparent so the dialog panel background shows through
		return link;
	}

	private void setFieldSize(JTextField field) {
		SwingUtil.setSizes(new Dimension(170, 20), field);
	}


	protected void attachListeners(){
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The credentials are stored before validation, so invalid input still replaces
				// the stored values.
				cloudAPI.getAuthInfo().setDemoMode(false);
				cloudAPI.getAuthInfo().setUsername(usernameField.getText().trim());
				cloudAPI.getAuthInfo().setPassword(passwordField.getText().trim());

				if (userInputIsValid()) {
					if (parentDialog == null) {
						resetParent();
					}
					parentDialog.dispose();

					// Clearing the JWT makes isLoggedIn false and isTimeToUpdateJWT true until a
					// new JWT is set.
					cloudAPI.getAuthInfo().setJWT(null);
					if (cloudAPI.canConnectToCloud()) {
						cloudAPI.submitLoginRequestToCloud();
					} else {
						cloudAPI.doHeartbeat(); // fall back to a heartbeat when the cloud can't be reached
					}
				} else {
					// On invalid input the dialog stays open and the message pane is replaced with
					// the list of problems.
					messageLabel.setText(invalidInputMessage);
					System.out.println("DEBUG: login failed. message: " + invalidInputMessage);
				}
			}
		});

		demoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// logout clears the JWT and password first, so isLoggedIn is false while demo mode
				// is on.
				cloudAPI.getAuthInfo().logout();
				cloudAPI.useDemoMode();
				if (parentDialog == null) {
					resetParent();
				}
				parentDialog.dispose();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel quits the whole application, not just the dialog.
				ApplicationInfo.getApplication().quit();
			}
		});

		attachKeyListener();
	}

	// Enter submits, Esc cancels
	protected void attachKeyListener() {
		KeyListener enterEscapeListener = new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					submitButton.doClick();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelButton.doClick();
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

		};
		// Listening on the panel and on both fields lets the keys work whichever of them has
		// focus.
		addKeyListener(enterEscapeListener);
		usernameField.addKeyListener(enterEscapeListener);
		passwordField.addKeyListener(enterEscapeListener);
	}

	/**
	 * At the moment this only checks whether they are not empty
	 */
	protected boolean userInputIsValid() {
		boolean success = true;
		String username = usernameField.getText().trim();
		// The password is trimmed the same way as on submit, so a password of only spaces counts
		// as empty.
		char[] password = new String(passwordField.getPassword()).trim().toCharArray();
		invalidInputMessage = "";
		if (username == null || username.equals("")){
			// Example: with both fields empty the message becomes "\n\tuser name is
			// empty\n\tpassword is empty" and the result is false.
			invalidInputMessage += "\n\tuser name is empty";
			success = false;
		}
		if (password.length == 0) {
			invalidInputMessage += "\n\tpassword is empty";
			success = false;
		}
		return success;
	}

	public void setMessage(String msg) {
		messageLabel.setText(msg);
	}

	public boolean isDone() {
		// Authorization comes from the engine's license state, not from CloudAuthInfo; the cast
		// expects the licensor to return an FJMultiEngineLicenseState.
		FJMultiEngineLicenseState fjMultiEngineLicenseState = (FJMultiEngineLicenseState) (Object) EngineManager.getInstance().getAppLicensor().getLicenseState();
		boolean is_authorized = fjMultiEngineLicenseState.isAuthorized();

		return is_authorized;
	}

	public void hyperlinkUpdate(final HyperlinkEvent e) {
		final HyperlinkEvent.EventType type = e.getEventType();
		if (type == HyperlinkEvent.EventType.ACTIVATED) {
			// The link's description (its href) is passed to Help.help.
			Help.help(e.getDescription());
		}
	}

	public void updateUserMessage() {
		updateUserMessage(cloudAuthInfo.getUserMessage());
	}

	public void updateUserMessage(String msg) {
		messageLabel.setText(msg);
	}
}
