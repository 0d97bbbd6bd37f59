/*
 * Drives the cloud file browser window. The constructor makes sure a login token exists, then
 * loads the shared FEBState singleton and fetches the user's organizations. Selection calls from
 * the window are forwarded into that shared state, which notifies the frame through
 * property-change events. open builds the frame, registers it for those events, removes it again
 * when the window closes, and places it near the workspace window. If login failed, the model
 * stays null and open only shows a sign-up notice.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.FEBControllerInterface;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.Workspace;
import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.icons.bd_icon;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.logging.ActionLoggerManager;
import com.treestar.lib.logging.SimpleLoggable;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class FEBController implements FEBControllerInterface{
	private FEBState mSelectionModel;
	private FEB mFrame;
	private Workspace mWorkspace;
	private EnvoyDialogStatesEnum envoyEnum;
	public static final int ICON_WIDTH = 16;
	public static final int ICON_HEIGHT = 16;
	public static final int DEFAULT_FEB_Dialog_Width = 900;
	public static final int DEFAULT_FEB_Dialog_Height = 700;
	public static final float WIDTH_WEIGHT = 0.48f;
	public static final float HEIGHT_WEIGHT = 0.49f;

	public FEBController(Workspace workspace){
		this.mWorkspace = workspace;
		// Only when a token is obtained is the shared state loaded; otherwise mSelectionModel
		// stays null, which open treats like having no organizations.
		if(loginIfNeeded()){
			this.mSelectionModel = FEBState.getInstance();
			mSelectionModel.fetchUserOrganizations();
			if(mSelectionModel.getOrganizations().isEmpty()){
				SDialogs.notify("Did not find any organizations for\n" + mSelectionModel.getUsername());
			}
		}
	}
	
	/**
	 * Returns true at once when a token already exists. Otherwise it opens the login dialog and
	 * logs an "envoyAuth" action only on success, so the log records fresh logins rather than
	 * reused tokens.
	 */
	public boolean loginIfNeeded() {
		boolean haveToken = true;
		if (!EnvoyAPI.hasBDRCToken()) {
			haveToken = new EnvoyAPI().openLoginDialogIfNeeded();
			if (haveToken) {
				ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("envoyAuth", "true", ""));
			}
		}
		return haveToken;
	}

	@Override
	public FEBState getModel() {
		return mSelectionModel;
	}

	@Override
	public void selectOrganization(BDRCOrganization organization) {
		mSelectionModel.setSelectedOrganization(organization);
	}
	
	@Override
	public void selectGroup(EnvoyGroup group) {
		mSelectionModel.setSelectedGroup(group);
	}
	
	@Override
	public void selectProject(EnvoyProject project) {
		mSelectionModel.setSelectedProject(project);
	}
	
	@Override
	public void selectWorkflow(EnvoyWorkflow workflow) {
		mSelectionModel.setSelectedWorkflow(workflow);
	}
	
	public void selectFileOrFolder(AbstractEnvoyObject selectedFileOrFolder) {
		mSelectionModel.setSelectedFileOrFolder(selectedFileOrFolder);
	}
	
	@Override
	public FEB getFrame() {
		return mFrame;
	}

	public Workspace getWorkspace() {
		return mWorkspace;
	}
	
	/**
	 * Detaches the current frame from the shared state's change events, so the singleton stops
	 * notifying a frame that is being discarded.
	 */
	public void removePropertyChangeListener() {
		mSelectionModel.getPropertyChangeSupport().removePropertyChangeListener(mFrame);
	}

	public void open(EnvoyDialogStatesEnum state) {
		boolean demo = CloudAuthInfo.getInstance().isDemoMode();
		// Demo mode, a failed login (null model) and an account without organizations all end here
		// with a notice instead of a window.
		if (demo || mSelectionModel == null || mSelectionModel.getOrganizations().isEmpty()) { 
			SDialogs.notify("Before using BD Research Cloud, please create/activate your account by signing up here: " + EnvoyUtil.getBDRCWebURL());
			return;
		}
		Dimension appropriateSize = initialSize(WIDTH_WEIGHT, HEIGHT_WEIGHT);
		if(!demo) { 
			mFrame = new FEB(this, state,appropriateSize);
			
			// On closing, the frame is removed as a listener so the long-lived shared state no
			// longer holds a closed window.
			mFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					mSelectionModel.getPropertyChangeSupport().removePropertyChangeListener((FEB) e.getWindow());
				}
				
			});
			if(mSelectionModel != null) {
				mFrame.makeDefaultSelections();
				mFrame.setIconImage(IconUtil.resizableIconToImage(new bd_icon(), ICON_WIDTH, ICON_HEIGHT));
				mFrame.setLocation(getAppropriateLocation());
				// Registration comes after makeDefaultSelections, so any state changes that call
				// makes are not delivered to this frame as events.
				mSelectionModel.getPropertyChangeSupport().addPropertyChangeListener(mFrame);
				if(mFrame != null) {
					mFrame.setVisible(true);	
				}
			}
		}
			
	}

	/**
	 * Starts from the workspace window's shoulder location. An x of zero is replaced by half the
	 * screen width and one eighth of its height, giving (960, 135) on a 1920x1080 display.
	 * Otherwise the frame is shifted left only if it would reach the right edge.
	 */
	private Point getAppropriateLocation() {
		Point p = WindowManager.getShoulderLocation(mWorkspace.getFrame());
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if(p.x == 0){
			p.x = gd.getDisplayMode().getWidth() / 2; 
			p.y = gd.getDisplayMode().getHeight() / 8 ; 
		}
		else {
			int width = mFrame.getWidth();
			if(p.x + width >= gd.getDisplayMode().getWidth()) {
				// shift left so the frame ends 5% short of the screen's right edge
				float extra = (p.x + width) - (gd.getDisplayMode().getWidth() - gd.getDisplayMode().getWidth() * 0.05f);
				p.x -= extra;
			}

		}
		return p;
	}

	/**
	 * Returns a fixed 800 by 650 size.
	 */
	public static Dimension initialSize(float widthWeight, float heightWeight) {
		GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return new Dimension(800, 650);
	}
}
