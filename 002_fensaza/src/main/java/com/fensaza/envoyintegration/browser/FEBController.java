/*
 * Opens the Envoy browser dialog for a workspace, but only once the user is signed in to the cloud
 * service. Each selection from the dialog is passed on to the shared FEBState singleton, whose
 * PropertyChangeSupport notifies the dialog. The dialog is registered as a listener while it is
 * shown and removed when its window closes. open builds the dialog once, after dropping user
 * groups whose validity window excludes the current time; later calls only register it again and
 * show it. Size and position are taken from the default screen's display mode.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.FEBControllerInterface;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.icons.envoy_app;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.logging.ActionLoggerManager;
import com.treestar.lib.logging.SimpleLoggable;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.util.ArrayList;

public class FEBController implements FEBControllerInterface {
	// FEB = Flow explorer browser; the selection model is a shared singleton
	// used through this controller
	private EnvoyAPI mEnvoyAPI;
	private FEBState mSelectionModel;
	private FEB mFrame;
	private Workspace mWorkspace;

	// pixel size for icon images in frames
	static public final int ICON_WIDTH = 16;
	static public final int ICON_HEIGHT = 16;

	public static final int DEFAULT_FEB_Dialog_Width = 800;
	public static final int DEFAULT_FEB_Dialog_Height = 500;

	// ratios only used for initial size
	public static final float WIDTH_WEIGHT = (float) .48;
	public static final float HEIGHT_WEIGHT = (float) .49;

	public FEBController(Workspace workspace) {
		mWorkspace = workspace;
		mEnvoyAPI = new EnvoyAPI();
		// The model singleton is fetched only after a successful login, because creating it asks
		// the API for the user's groups; otherwise mSelectionModel stays null.
		if (loginIfNeeded()) {
			mSelectionModel = FEBState.getInstance();
		}
	}

	/**
	 * Returns true at once when already signed in; otherwise returns the login dialog's result and
	 * logs an envoyAuth action only on success.
	 */
	private boolean loginIfNeeded() {
		boolean loggedIn = true;
		if (!CloudAuthInfo.getInstance().isLoggedIn()) {
			loggedIn = mEnvoyAPI.openLoginDialogIfNeeded();
			if (loggedIn) {
				ActionLoggerManager.getInstance().logLoggable(new SimpleLoggable("envoyAuth", "true", ""));
			}
		}
		return loggedIn;
	}

	@Override
	public FEBState getModel() {
		return mSelectionModel;
	}

	@Override
	public void selectGroup(EnvoyGroup group) {
		// Goes through setGroup, which reloads the group by id from the API instead of storing the
		// given object.
		mSelectionModel.setGroup(group);
	}

	@Override
	public void selectProject(EnvoyProject project) {
		mSelectionModel.setSelectedProject(project);
	}

	@Override
	public void selectStudy(EnvoyStudy study) {
		mSelectionModel.setSelectedStudy(study);
	}

	@Override
	public void selectWorkflow(EnvoyWorkflow workflow) {
		mSelectionModel.setSelectedWorkflow(workflow);
	}

	@Override
	public void selectFileOrFolder(AbstractEnvoyObject file) {
		mSelectionModel.setSelectedFileOrFolder(file);
	}

	public FEB getFrame () {
		return mFrame;
	}

	public Workspace getWorkspace () {
		return mWorkspace;
	}
	
	@Override
	public void removePropertyChangeListener() {
		mSelectionModel.getPropertyChangeSupport().removePropertyChangeListener(mFrame);
	}

	@Override
	public void open(EnvoyDialogStatesEnum state) {
		if (!CloudAuthInfo.getInstance().isLoggedIn()) {
			return;
		}
		// The frame is built once and reused. Later calls attach it to the model again, since
		// closing detached it, and make it visible again.
		if (mFrame == null) {
			// filter the user's groups from the model
			ArrayList<EnvoyGroup> userGroups = mSelectionModel.getUserGroups();
			// Removals are collected and applied after the loop, since removing while iterating
			// would throw ConcurrentModificationException. The list is the model's own field, so
			// filtered groups leave the model too.
			ArrayList<EnvoyGroup> groupsToRemove = new ArrayList<>();
			for (EnvoyGroup group:userGroups) {
				// only allow groups within their valid date range
				if (Instant.now().isBefore(group.getStartDate()) || Instant.now().isAfter(group.getEndDate()) ) {
					groupsToRemove.add(group);
				}
			}
			for (EnvoyGroup invalidGroup:groupsToRemove) {
				userGroups.remove(invalidGroup);
			}
			// With no valid group left, the user is signed out with an invalid-license message and
			// asked to sign in again. After a successful login the groups are reloaded and open
			// retries; otherwise it returns without a frame.
			if (userGroups.isEmpty()) {
				CloudAuthInfo.getInstance().logout(AuthML.getInvalidLicenseMessage("FensaZa Envoy"));
				if (loginIfNeeded()) {
					// logged back in, refresh Groups
					mSelectionModel.updateUserGroups();
					// try again
					open(state);
				}
				return;
			}
			Dimension dlgSize = initialSize (WIDTH_WEIGHT, HEIGHT_WEIGHT);
			// mFrame must be assigned before getAppropriateLocation runs below, because that
			// method reads the frame's width.
			mFrame = new FEB(this, state, dlgSize);
			mFrame.makeDefaultSelections();
			mFrame.setIconImage(IconUtil.resizableIconToImage(new envoy_app(), ICON_WIDTH, ICON_HEIGHT));

			// Calculating on first opening
			Point pt = getAppropriateLocation();
			mFrame.setLocation(pt);
			
			mFrame.setModal(true);
			mSelectionModel.getPropertyChangeSupport().addPropertyChangeListener(mFrame);

			mFrame.addWindowListener( new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					removePropertyChangeListener();
				}
			});
		} else {
			mSelectionModel.getPropertyChangeSupport().addPropertyChangeListener(mFrame);
		}
		if (mFrame != null) {
			mFrame.setVisible(true);
		}
	}
	
	/**
	 * Starts from the window manager's shoulder position for the workspace frame. An x of 0 is
	 * replaced by half the screen width and an eighth of its height, e.g. (960, 135) on 1920x1080.
	 * Otherwise a frame reaching the right edge is moved left so its right side sits 5% past the
	 * screen width: x 1500 with width 900 on 1920 gives delta 2400 - 2016 = 384, so x becomes
	 * 1116.
	 */
	private Point getAppropriateLocation() {
		Point pt = WindowManager.getShoulderLocation(mWorkspace.getFrame()); 

		GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();

		if(pt.x == 0) {
			pt.x = defaultScreenDevice.getDisplayMode().getWidth() / 2;
			pt.y = defaultScreenDevice.getDisplayMode().getHeight() / 8;

		} else {
			int width = mFrame.getWidth();

			int newRight = pt.x + width;
			if(newRight >= defaultScreenDevice.getDisplayMode().getWidth()) {
				float delta = newRight - (defaultScreenDevice.getDisplayMode().getWidth() + defaultScreenDevice.getDisplayMode().getWidth() * 0.05F);
				pt.x = (int) (pt.x - delta);
			}
		}
		
		return pt;
	}
	
	/**
	 * Scales the default screen's display size by the given fractions and truncates to ints, e.g.
	 * 1920x1080 with 0.48 and 0.49 gives 921x529. Without a default screen device the fixed
	 * 800x500 is returned.
	 */
	public static Dimension initialSize (float widthWeight, float heightWeight) {
		GraphicsEnvironment gfxEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gfxDev = gfxEnv.getDefaultScreenDevice();
		if ( gfxDev == null ) {
			return new Dimension (DEFAULT_FEB_Dialog_Width, DEFAULT_FEB_Dialog_Height);
		}
		int screenWidth = gfxDev.getDisplayMode().getWidth();
		int screenHeight = gfxDev.getDisplayMode().getHeight();
		return new Dimension ((int)(screenWidth * widthWeight), (int)(screenHeight * heightWeight));
	}
}
