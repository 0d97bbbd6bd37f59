/*
 * Shows a Swing window for browsing organizations, projects, workflows and their files and folders
 * on a remote service, and runs one action on the chosen items. The dialog state passed to the
 * constructor sets which action that is, which controls appear and which files are listed.
 * Selections made in the lists go through listeners to the controller, and property-change events
 * named OrganizationSelected, ProjectSelected and so on come back to propertyChange, which calls
 * the matching update method to refill the lower lists and clear or restore selections. The select
 * methods set a list's selection with its listener detached and write the same choice into the
 * model, so changes made in code do not loop back into the controller. A success handler that
 * returns true disposes the window and removes the controller's property listener; the cancel
 * label always does both.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.diva.ExportDivaDialog;
import com.fensaza.diva.ImportDivaDialog;
import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.comms.BDRCPrefs;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.fensaza.envoyintegration.comms.UtilitiesIJT;
import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FJFrame;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.ListSelectionPanel;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.icons.FJImageIcon;
import com.treestar.lib.gui.icons.bd_icon;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.gui.text.FJTextField;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.prefs.HomeEnv;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

/**
 * JFC-Design of the BDRC Cloud Browser
 */
public class FEB extends FJFrame implements PropertyChangeListener, ENML {

	public boolean isCanceled;
	private static final long serialVersionUID = 5107849930940722000L;

	/**
	 * The controller supplies the model, the window that gets disposed, the workspace and login;
	 * every selection the user makes in the lists is forwarded to it, and the actions close the
	 * window through it.
	 */
	public FEBController mController;
	/**
	 * Organization picker. It stays null when the model was null during buildGUI, and
	 * createListeners then attaches no listeners at all.
	 */
	private JComboBox<Object> mOrganizations;
	private ListSelectionPanel<EnvoyGroup> mGroups;
	private ListSelectionPanel<EnvoyProject> mProjects;
	private ListSelectionPanel<EnvoyWorkflow> mWorkflows;
	/**
	 * Right-hand list of files and folders. Its breadcrumb widgets hold the folder path the user
	 * has opened, and the last widget's link is taken as the current folder for saving, exporting
	 * and creating folders.
	 */
	private ListSelectionPanelForEnvoy<AbstractEnvoyObject> mFilesAndFolders;
	/**
	 * Each listener is kept in a field so the select methods can detach it while setting a
	 * selection in code and attach it again afterwards; makeDefaultSelections removes the combo
	 * listener the same way.
	 */
	private ActionListener mOrganizationsListener;
	private ListSelectionListener mGroupsListener;
	private ListSelectionListener mProjectsListener;
	private ListSelectionListener mWorkflowsListener;
	private ListSelectionListener mFilesAndFoldersListener;
	/**
	 * Fixed at construction. It chooses the success handler, the control rows built in
	 * addControlBox, which files getSortedFiles lets through, and how decideValidityOfControls
	 * enables the success label.
	 */
	private EnvoyDialogStatesEnum mDialogState;
	/**
	 * In Save it holds the name to save under, prefilled with the workspace name. In Add and
	 * Browser it is read-only and shows the comma-separated names of the selected data files.
	 */
	private FJTextField mFileNameField;
	private FJAction mNewFolderNameAction;
	private FJAction mSuccessAction;
	private FJAction mCancelAction;
	private FJAction mDeleteAction;

	/**
	 * Breadcrumb strip taken from the files panel; configureNewFolderObject uses its component
	 * count to find the last crumb.
	 */
	private FJPanel breadCrumbPanel;
	private FJButton deleteButton;
	private FJButton addNewFolderButton;
	/**
	 * Cancel and success are labels, not buttons. Clicks reach them only through mCancelListener
	 * and mSuccessListener, and setSuccessEnabled detaches the success listener to stop clicks.
	 */
	private JLabel cancelButton;
	private JLabel successButton;
	private boolean isGeneralSearchable = false;
	/**
	 * Count of data files gathered by setAddModeSelectedFilesAndCount. It is placed in the layout
	 * only in Add and Browser, and clearTextIfAdding resets it to 0.
	 */
	private FJLabel fileCountLabel = new FJLabel("0");
	private Collection<String> operationsOfListSelectionPanel = null;
	private Dimension dialogInitialSize;
	private String bdResearchCloudIcon = "images/ResearchCloud_Icon.png";
	private String comboDownPNG = "images/ComboDown.png"; // The dropdownIcon used in the JComboBox

	public HashMap<String, AbstractEnvoyObject> envoyObjectMap = new HashMap<>();
	public HashMap<AbstractEnvoyObject, String> fileWorkflowMap = new HashMap<>();
	public static final int borderWidth = 1; // A universal border width for the entire dialog

	public static final Color dimmedHighlightPSWColor = Color.lightGray; // Light highlight color
	public static final Color highlightPSWColor = ColorUtil.colorFromString("004593"); // This is the color used to
																						// highlight the selection;
																						// e.g. a selected JList item
	public static final Color highlightForgroundColor = Color.white; // This is the foreground color used to highlight
																		// the selected JList items foreground

	public boolean projectSelected = false, studySelected;
	/**
	 * Built during field initialization, before the constructor body runs, so comboDownPNG must
	 * stay declared above this line or its path would still be null here.
	 */
	public ImageIcon ComboIcon = scaledImageCreator(comboDownPNG, 25, 25); // Icon of the JComboBox dropdown button

	// Base dimensions of common components used.
	private Dimension dimLab = new Dimension(59, 24); // Preferred size of the image buttons
	private Dimension dimNorm = new Dimension(60, 25); // Normal size of the button images
	private Dimension dimThin = new Dimension(55, 22); // Size of the button images while clicked
	/**
	 * The handlers index these lists by position: 0 is shown while disabled, 1 after the pointer
	 * leaves, and 2 on hover, on press and after a completed action.
	 */
	private ArrayList<ResizableIcon> successIconArray = new ArrayList<ResizableIcon>(); // Inactive, active and clicked
																						// icons of the success button
	private ArrayList<ResizableIcon> cancelIconArray = new ArrayList<ResizableIcon>(); // Inactive, active and clicked
																						// icons of the cancel button
	private MouseListener mSuccessListener; // Mouse listener of the success button
	private MouseListener mCancelListener; // Mouse listener of the cancel button

	private FJTextField newFolderNameField;
	/**
	 * Created once by getComparator and shared by every instance. It is a raw Comparator so one
	 * instance can sort organizations, groups, projects, workflows and files alike.
	 */
	private static Comparator envoyObjectComparator = null;

	/**
	 * Fields must be set before buildGUI, which reads the size, state and controller.
	 * createListeners has to come after, because it attaches listeners to the combo and the lists
	 * that buildGUI creates.
	 */
	FEB(FEBController controller, EnvoyDialogStatesEnum dialogState, Dimension size) {

		this.mController = controller;
		this.mDialogState = dialogState;
		this.dialogInitialSize = size;

		buildGUI();

		createListeners();
	}

	/**
	 * Restores the model's organization, group, project and workflow into the widgets. All four
	 * are read first because each update method clears the lower selections in the model through
	 * the select methods; organizationUpdates, for example, calls selectGroup(null), which stores
	 * null as the selected group.
	 */
	public void makeDefaultSelections() {
		FEBState model = mController.getModel();

		BDRCOrganization orgToSelect = model.getSelectedOrganization();
		EnvoyGroup groupToSelect = model.getSelectedGroup();
		EnvoyProject projToSelect = model.getSelectedProject();
		EnvoyWorkflow workToSelect = model.getSelectedWorkflow();

		if (orgToSelect != null) {
			// The combo listener is detached while the item is set, so it does not run
			// selectOrganization and clear the breadcrumbs; organizationUpdates then refills the
			// lists directly.
			mOrganizations.removeActionListener(mOrganizationsListener);
			mOrganizations.setSelectedItem(orgToSelect);
			mOrganizations.addActionListener(mOrganizationsListener);
			organizationUpdates();

			if (groupToSelect != null) {
				selectGroup(groupToSelect);
				groupUpdates();
				if (projToSelect != null) {
					selectProject(projToSelect);
					projectUpdates();
					if (workToSelect != null) {
						selectWorkflow(workToSelect);
						workflowUpdates();
					}
				}
			} else if (projToSelect != null) {
				selectProject(projToSelect);
				projectUpdates();
				if (workToSelect != null) {
					selectWorkflow(workToSelect);
					workflowUpdates();
				}
			}
		}

	}

	/**
	 * Parses the string as a JSON array and returns, for each element, the value under key as a
	 * string. A missing key gives the empty string through optString, and a JSONException is
	 * printed and gives null, so the list has one entry per element. For example
	 * [{"a":"x"},{"b":1}] with key a gives ["x", ""].
	 */
	public static List<String> getValuesForGivenKey(String jsonArrayString, String key) throws JSONException {
		// Convert the string to a JSON array
		JSONArray jsonArray = new JSONArray(jsonArrayString);

		// Use Java Streams to extract values for the specified key
		return IntStream.range(0, jsonArray.length()).mapToObj(i -> {
			try {
				return ((JSONObject) jsonArray.get(i)).optString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}).collect(Collectors.toList());

	}

	/**
	 * Build the GUI Elements under this method.
	 */
	@SuppressWarnings("unchecked")
	private void buildGUI() {

		// The minimum is three quarters of the initial size in each direction: an initial 1000 x
		// 800 allows shrinking to 750 x 600. The width set here is also what getDesiredWidth reads
		// when the panels below are sized.
		setSize(dialogInitialSize); // Sets the dialog's initial size
		setMinimumSize(new Dimension((int) (dialogInitialSize.width * 0.75), (int) (dialogInitialSize.height * 0.75)));

		boolean isMulti = mDialogState.isMultiselection();

		// Actions are created before the labels and buttons that are given them; created later,
		// those would be handed null.
		createSuccessAction();
		createCancelAction();
		createDeleteAction();
		String okTitle = mDialogState.getOKTitle();
		String dialogTitle = mDialogState.getTitle();
		// File names follow the OK title: a title of Save gives images/SaveInactive.png,
		// images/SaveActive.png and images/SaveClicked.png, loaded in the index order that the
		// handlers use.
		String[] successIconNames = { "images/" + okTitle + "Inactive.png", "images/" + okTitle + "Active.png",
				"images/" + okTitle + "Clicked.png" };
		for (String iconName : successIconNames) {
			ResizableIcon imageButton = new FJImageIcon(IconUtil.iconToImage(gifIconifier(iconName)));
			successIconArray.add(imageButton);
			imageButton.setDimension(dimNorm);
		}

		String[] cancelIconNames = { "images/CancelInactive.png", "images/CancelActive.png",
				"images/CancelClicked.png" };
		for (String iconName : cancelIconNames) {
			ResizableIcon imageButton = new FJImageIcon(IconUtil.iconToImage(gifIconifier(iconName)));
			cancelIconArray.add(imageButton);
			imageButton.setDimension(dimNorm);
		}

		cancelButton = newCreateCancelButton("Cancel", cancelIconArray, mCancelAction);
		cancelButton.setPreferredSize(dimLab);

		// The window title adds the service base address to the state's title.
		String newTitle = dialogTitle + " at " + EnvoyUtil.getBDRCBaseURL();
		successButton = newCreateSuccessButton(okTitle, successIconArray, mSuccessAction);
		successButton.setPreferredSize(dimLab);
		setTitle(newTitle);

		// The delete button is always built, but addControlBox puts it in the layout only when
		// AuthML.allowFileDeletion is set.
		deleteButton = createButton("Delete", mDeleteAction, ComponentsDimension);

		// Create a content pane for the dialog
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		// =====================//
		// OrganizationsStarts //
		// =====================//
		FEBState model = mController.getModel();
		// Login happens before the organizations are read from the model below.
		mController.loginIfNeeded();

		// With no model, nothing below is built: mOrganizations and the lists stay null and the
		// window gets no content.
		if (model != null) {
			List<BDRCOrganization> loadedOrgs = model.getOrganizations();
			BDRCOrganization[] orgs = new BDRCOrganization[loadedOrgs.size()];
			if (!loadedOrgs.isEmpty()) {

				// Organizations are ordered by lower-cased name with the shared comparator before
				// they fill the combo.
				Collections.sort(loadedOrgs, getComparator());
			}

			orgs = loadedOrgs.toArray(orgs);
			// These UIManager keys are application-wide defaults, so they also affect combo boxes
			// created afterwards outside this class.
			UIManager.put("ComboBox.selectionBackground", Color.white);
			UIManager.put("ComboBox.selectionForeground", Color.black);
			mOrganizations = new FJComboBox(orgs);

			// Each cell gets a fresh opaque label. The highlighted row uses the highlight colors,
			// and the others are black on white.
			mOrganizations.setRenderer(new ListCellRenderer<Object>() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					JLabel label = new JLabel(String.valueOf(value));

					label.setOpaque(true);
					label.setBackground(isSelected ? FEB.highlightPSWColor : Color.white);
					label.setForeground(isSelected ? FEB.highlightForgroundColor : Color.black);

					return label;
				}
			});

			// Replaces the look-and-feel so the popup gets a highlight-colored border and the
			// arrow button shows ComboIcon on the highlight color.
			mOrganizations.setUI(new BasicComboBoxUI() {
				protected ComboPopup createPopup() {
					return new BasicComboPopup(mOrganizations) {
						{
							this.setBorder(BorderFactory.createLineBorder(highlightPSWColor, borderWidth));
							this.setBackground(Color.white);
						}
					};
				}

				protected JButton createArrowButton() {
					FJButton button = new FJButton();
					button.setIcon(ComboIcon);
					button.setSize(25, 25);
					button.setBackground(highlightPSWColor);
					return button;
				}
			});

			mOrganizations.setBackground(Color.white);
			mOrganizations.setBorder(BorderFactory.createLineBorder(Color.gray, borderWidth));
			mOrganizations.setBounds(5, 35, 140, 25);

			// =====================//
			// OrganizationsEnds //
			// =====================//

			BDRCOrganization orgToSelect = model.getSelectedOrganization();

			// With no stored choice, the first organization in sorted order is used; with an empty
			// list, null is passed on to the controller.
			if (orgToSelect == null && !model.getOrganizations().isEmpty()) {
				orgToSelect = model.getOrganizations().get(0);
			}
			mController.selectOrganization(orgToSelect);

			// =====================//
			// Groups //
			// =====================//

			BDRCOrganization selectedOrg = model.getSelectedOrganization();
			// Read again after selectOrganization, falling back to the first entry, to pick the
			// groups for the group list.
			if (selectedOrg == null && orgs.length > 0) {
				selectedOrg = orgs[0];
			}
			List<EnvoyGroup> groupItems = selectedOrg == null ? new ArrayList<>() : selectedOrg.getGroups();

			// =====================//
			// Projects //
			// =====================//

			// program groups, projects, workflows and files (for the pre-selected groups)
			// and put envoy objects in respective lists
			EnvoyGroup selectedGroup = model.getSelectedGroup();

			// Projects, workflows and files come from the selected group only; with no group, each
			// list starts empty until a selection update fills it.
			List<EnvoyProject> projectItems = selectedGroup == null ? new ArrayList<>() : selectedGroup.getProjects();

			// =====================//
			// WorkFlows //
			// =====================//

			List<EnvoyWorkflow> workflowItems = selectedGroup == null ? new ArrayList<>() : selectedGroup.getWorkflows();

			List<AbstractEnvoyObject> filesItems = selectedGroup == null ? new ArrayList<>()
					: selectedGroup.getAllFilesAndFolders();

			// Add to Group Panel //
			// =====================//
			mGroups = new ListSelectionPanelForEnvoy<>("<HTML><B><h4>Group</h4></B><HTML>", groupItems, mController,
					mDialogState);

			// =====================//
			// Add to Project Panel //
			// =====================//
			mProjects = new ListSelectionPanelForEnvoy<>("<HTML><B><h4>Project</h4></B><HTML>", projectItems,
					mController, mDialogState);

			// =====================//
			// Add to Workflows Panel//
			// =====================//
			mWorkflows = new ListSelectionPanelForEnvoy<>("<HTML><B><h4>Workflow</h4></B><HTML>", workflowItems,
					mController, mDialogState);

			// =====================//
			// Add to Files and Folders Panel //
			// =====================//

			mFilesAndFolders = 	new ListSelectionPanelForEnvoy<>("<HTML><B><h4>Files</h4></B><HTML>", getSortedFiles(filesItems, mDialogState), isMulti,operationsOfListSelectionPanel, !isGeneralSearchable, mController, mDialogState); 
			// Taken from the files panel so it can be placed in the top row, apart from the list
			// itself.
			breadCrumbPanel = mFilesAndFolders.getBreadCrumbPanel();
			
			Box orgPanel = SwingUtil.hbox(mOrganizations); // Enterprise 
			orgPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 0));

			Box groupPanel = SwingUtil.hbox(mGroups); // Group Panel
			groupPanel.setBorder(ALL_DIM_FIVE);

			Box projectPanel = SwingUtil.hbox(mProjects);  // Project Panel
			projectPanel.setBorder(ALL_DIM_FIVE);

			Box workflowBox = SwingUtil.hbox(SwingUtil.hbox(mWorkflows));
			workflowBox.setBorder(ALL_DIM_FIVE); 

			// Fired before createListeners runs, so mOrganizationsListener is not yet attached and
			// does not receive this event.
			mOrganizations.actionPerformed(new ActionEvent(mOrganizations, ActionEvent.ACTION_PERFORMED, "refresh"));

			Box filesPanel = SwingUtil.hbox(mFilesAndFolders); 
			filesPanel.setBorder(TOP_ZERO_ALLDIM_FIVE);

			/* groups panel is not shown */
			boolean addGroupPanelToEnvoyBrowser = false;

			// The group panel is built but left out, so the left column holds organizations,
			// projects and workflows.
			Box leftPanel = addGroupPanelToEnvoyBrowser
					? SwingUtil.vbox(orgPanel, groupPanel, projectPanel, workflowBox)
					: SwingUtil.vbox(orgPanel, projectPanel, workflowBox);
			// Depends on setSize having run above; with a width of 0, every width derived here
			// would be 0.
			int leftPanelWidth = getDesiredWidth(leftListWidthWeightRatio);
			SwingUtil.setPreferredWidth(leftPanelWidth, leftPanel);

			Box mainPanel = SwingUtil.hbox(leftPanel, filesPanel);
			mainPanel.setBorder(ALL_DIM_FIVE);

			// The organization box gets two thirds of the left width: a left width of 300 gives
			// 200.
			SwingUtil.setPreferredWidth(leftPanelWidth*2/3, orgPanel);
			orgPanel.setAlignmentX(Box.LEFT_ALIGNMENT);
			SwingUtil.setHeight(ComponentsDimension.height, mOrganizations);
			orgPanel.setAlignmentY(Box.TOP_ALIGNMENT);

			final FJLabel avatar;

			FJLabel avatarLabel = new FJLabel();

			// Loaded only when a profile image address is known; otherwise the avatar is an empty
			// label that still gets the mouse handlers below.
			if (FEBState.getInstance().getUserProfileImageUrl() != null) {
				// Any failure here leaves avatarLabel as the empty label, so the frame still opens
				// without an avatar. This covers a bad URL, an unreadable image, or ImageIO.read
				// returning null.
				try {
					BufferedImage sourceImage = ImageIO.read(new URL(FEBState.getInstance().getUserProfileImageUrl()));

					// Crops the picture to a circle. The side is the shorter dimension, the source
					// is drawn centered on a square of that side, and DST_IN keeps only the pixels
					// under the mask's opaque oval. A 120 x 80 image gives side 80 and is drawn at
					// x = (80 - 120) / 2 = -20, y = 0, which keeps its middle 80 columns before
					// the oval trims them.
					int diameter = Math.min(sourceImage.getWidth(), sourceImage.getHeight());

					BufferedImage mask = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(),
							BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = mask.createGraphics();
					g2d.fillOval(0, 0, diameter - 1, diameter - 1);
					g2d.dispose();

					BufferedImage masked = new BufferedImage(diameter, diameter, BufferedImage.TYPE_INT_ARGB);
					g2d = masked.createGraphics();
					g2d.drawImage(sourceImage, (diameter - sourceImage.getWidth()) / 2,
							(diameter - sourceImage.getHeight()) / 2, null);
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
					g2d.drawImage(mask, 0, 0, null);
					g2d.dispose();

					ResizableIcon imageButton = new FJImageIcon(masked);
					imageButton.setDimension(new Dimension(60, 60));

					avatarLabel = new FJLabel(imageButton);
				} catch (Exception e1) {
				}

			}

			avatar = avatarLabel;
			avatar.setHorizontalAlignment(FJLabel.CENTER);
			// Clicking opens the web portal in the browser; pressing and releasing toggle a
			// crosshair cursor and opacity as click feedback.
			avatar.addMouseListener(new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent mEvt) {
					try {
						UtilitiesIJT.openInBrowser(new URL("https://portal.example"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void mousePressed(MouseEvent mEvt) {

					avatar.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					avatar.setOpaque(true);
				}

				@Override
				public void mouseReleased(MouseEvent mEvt) {

					avatar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					avatar.setOpaque(false);
				}

				@Override
				public void mouseEntered(MouseEvent mEvt) {
					avatar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					avatar.setToolTipText("Web Portal");
				}

				@Override
				public void mouseExited(MouseEvent mEvt) {
					avatar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
			avatar.setAlignmentX(0.5f);
			

			// The user name is rendered as centered gray italic HTML under the avatar.
			FJLabel userName = new FJLabel("<HTML><B><h4><i><center>" + CloudAuthInfo.getInstance().getUsername() + "</center></i></h4>" + "</B><HTML>");
			userName.setForeground(Color.GRAY);
			userName.setAlignmentX(0.5f);


			VBox myAreaVbox = new VBox(Box.createVerticalGlue(), avatar, userName, Box.createVerticalGlue());
			myAreaVbox.setAlignmentX(VBox.LEFT_ALIGNMENT);

			JPanel topArea = new FJPanel(new GridBagLayout());

			// Four columns: organizations at the left, an empty label with weightx 1 that takes
			// all spare width, and then the breadcrumbs and the avatar block, pushed to the right.
			topArea.add(orgPanel, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
					GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
			topArea.add(new JLabel(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			topArea.add(breadCrumbPanel,
					new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
							new Insets(5, 0, 0, 5), 0, 0));
			topArea.add(myAreaVbox, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			ResizableIcon rcIcon = new FJImageIcon(IconUtil.iconToImage(gifIconifier(bdResearchCloudIcon)));
			rcIcon.setDimension(new Dimension(192, 42));
			FJLabel rcLabel = new FJLabel();
			rcLabel.setIcon(rcIcon);
			rcLabel.setAlignmentX(LEFT_ALIGNMENT);

			// The logo across the top opens the service's web page on click, and its handlers
			// mirror the avatar's feedback.
			rcLabel.addMouseListener(new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent mEvt) {
					try {
						UtilitiesIJT.openInBrowser(new URL("https://datahub.example/"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void mousePressed(MouseEvent mEvt) {

					rcLabel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					rcLabel.setOpaque(true);
				}

				@Override
				public void mouseReleased(MouseEvent mEvt) {

					rcLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					rcLabel.setOpaque(false);
				}

				@Override
				public void mouseEntered(MouseEvent mEvt) {
					rcLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					rcLabel.setToolTipText("datahub.example");
				}

				@Override
				public void mouseExited(MouseEvent mEvt) {
					rcLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
			rcLabel.setAlignmentX(0.5f);
			// The Y-axis BoxLayout stacks the content top to bottom: logo, top row, lists, then
			// the control rows.
			contentPane.add(rcLabel);

			topArea.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 5));

			contentPane.add(topArea);

			contentPane.add(mainPanel);

			contentPane.add(addControlBox());

			contentPane.setBorder(ALL_DIM_FIVE);
			contentPane.setPreferredSize(new Dimension(250, 1000));

		}
	}

	/**
	 * Share of the frame's current width, truncated: a width of 1000 and 0.4 give 400.
	 */
	private int getDesiredWidth(float percent) {
		return (int) (this.getWidth() * percent);
	}

	/**
	 * Enables or disable the success button based upon previous validation
	 */
	
	public void setSuccessEnabled(boolean enable) {
		// Removing the listener before adding it keeps at most one copy attached, however often
		// this runs with true. When disabling, the inactive icon is set as the disabled icon at
		// normal size.
		successButton.setEnabled(enable);
		
		successButton.removeMouseListener(mSuccessListener);
        if(enable) {
		successButton.addMouseListener(mSuccessListener);} 
		else {
			successButton.setDisabledIcon(successIconArray.get(0));
			successIconArray.get(0).setDimension(dimNorm);
			successButton.setPreferredSize(dimLab);
		}
	}

	/**
	 * Lays out the lower rows in a 40/60 split of the frame width. With a width of 1000 the label
	 * side is 400 wide and the control side 600, each ComponentsDimension.height + 10 tall, and
	 * the name field is 600 minus (ComponentsDimension.width + 10) wide.
	 */
	private Box addControlBox() {

		Dimension leftDim = new Dimension(getDesiredWidth(0.4f), ComponentsDimension.height + 10);
		Dimension rightDim = new Dimension(getDesiredWidth(0.6f), ComponentsDimension.height + 10);

		FJLabel fileNameLabel = new FJLabel("");
		FJLabel fileListCount = new FJLabel("");

		mFileNameField = new FJTextField();
		// Add and Browser fill the field from the selection, so typing is blocked there.
		if (mDialogState.equals(EnvoyDialogStatesEnum.Add) || mDialogState.equals(EnvoyDialogStatesEnum.Browser)) {
			mFileNameField.setEditable(false);
		}
		mFileNameField.addKeyListener(new TextValidator());
		mFileNameField.addFocusListener(new TextValidator());
		SwingUtil.setPreferredWidth(rightDim.width - ( ComponentsDimension.width + 10), mFileNameField);
		
		if (mDialogState == EnvoyDialogStatesEnum.Save) {
			// Set default save value to workspace name
			mFileNameField.setText(mController.getWorkspace().getName());
		}

		createFolderAction();
		Dimension newfolderDim = new Dimension((int) (ComponentsDimension.width * 1.5), ComponentsDimension.height);
		addNewFolderButton = createButton("New Folder", mNewFolderNameAction, newfolderDim);
		successButton.setPreferredSize(dimNorm);
		successButton.setSize(dimNorm);
		successButton.setMaximumSize(dimNorm);
		// setSize just above makes getHeight return 25, so this spacer is 5 x 25.
		Component spacingSquare = Box.createRigidArea(new Dimension(5, successButton.getHeight()));

		// Name row: Add, Browser and Save get a spacer, the name field and the success label;
		// other states get only the success label, pushed right. Cancel row: Add and Browser show
		// the file count, Save shows the New Folder button, and every state ends with the cancel
		// label on the right.
		Box controlBox = mDialogState == EnvoyDialogStatesEnum.Add || mDialogState == EnvoyDialogStatesEnum.Browser
				|| mDialogState == EnvoyDialogStatesEnum.Save
						? SwingUtil.hbox(Box.createRigidArea(new Dimension(5, successButton.getHeight())), mFileNameField, spacingSquare, successButton)
						: SwingUtil.hbox(Box.createHorizontalGlue(), successButton);
		Box cancelControlBox = mDialogState == EnvoyDialogStatesEnum.Add || mDialogState == EnvoyDialogStatesEnum.Browser
				? SwingUtil.hbox(Box.createRigidArea(new Dimension(5, successButton.getHeight())), fileCountLabel, Box.createHorizontalGlue(), cancelButton)
				: mDialogState == EnvoyDialogStatesEnum.Save
						? SwingUtil.hbox( addNewFolderButton, Box.createHorizontalGlue(), cancelButton)
						: SwingUtil.hbox(Box.createHorizontalGlue(), cancelButton);

		controlBox.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));

		if (mDialogState == EnvoyDialogStatesEnum.Add || mDialogState == EnvoyDialogStatesEnum.Browser
				|| mDialogState == EnvoyDialogStatesEnum.Save) {
			fileNameLabel.setText("<HTML>" + "<B><h4>" + "File Name(s): " + "</h4></B>" + "<HTML>");
		}
		fileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		if (mDialogState == EnvoyDialogStatesEnum.Add || mDialogState == EnvoyDialogStatesEnum.Browser) {
			fileListCount.setText("<HTML>" + "<B><h5><i>" + "FCS Files Selected: " + "</i></h5></B>" + "<HTML>");
		}
		fileListCount.setHorizontalAlignment(SwingConstants.RIGHT);

		fileNameLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		fileListCount.setAlignmentX(Component.RIGHT_ALIGNMENT);

		Box fileNameLabelBox = SwingUtil.hbox(Box.createHorizontalGlue(), fileNameLabel);
		Box fileListCountBox = SwingUtil.hbox(Box.createHorizontalGlue(), fileListCount);

		fileNameLabelBox.setPreferredSize(leftDim);
		controlBox.setPreferredSize(rightDim);
		fileListCountBox.setPreferredSize(leftDim);
		cancelControlBox.setPreferredSize(rightDim);

		fileNameLabelBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		controlBox.setBorder( BorderFactory.createEmptyBorder(5, 13, 5, 0));
		fileListCountBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		cancelControlBox.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 0));

		Box nameRow = SwingUtil.hbox(fileNameLabelBox, controlBox);
		Box cancelRow = SwingUtil.hbox(fileListCountBox, cancelControlBox);
		Box deleteRow = SwingUtil.hbox(Box.createHorizontalGlue(), deleteButton);
		deleteRow = SwingUtil.hbox(Box.createHorizontalGlue(), deleteRow);

		nameRow.setBorder(BorderFactory.createEmptyBorder(5,5,0,7));
		cancelRow.setBorder(BorderFactory.createEmptyBorder(5,5,5,7));
		deleteRow.setBorder(BorderFactory.createEmptyBorder(5,5,5,7));

		// Both start disabled; the selection listeners and validation methods enable them once a
		// valid choice exists.
		successButton.setEnabled(false);
		addNewFolderButton.setEnabled(false);
		
		successButton.setDisabledIcon(successIconArray.get(0));
		successIconArray.get(0).setDimension(dimNorm);
		successButton.setPreferredSize(dimLab);
		// The delete row is added only when file deletion is allowed.
		return AuthML.allowFileDeletion ? SwingUtil.vbox(nameRow, cancelRow, deleteRow) : SwingUtil.vbox(nameRow, cancelRow);
	}

	/**
	 * Cancel action is nothing but closing a dialog.
	 */

	private void createCancelAction() {
		// Runs the same close steps as mCancelListener: show the clicked icon, dispose the window
		// and remove the controller's property listener.
		mCancelAction = new FJAction() {
			private static final long serialVersionUID = 708948489811757123L;

			public void doAction(ActionEvent ae) {
				cancelIconArray.get(2).setDimension(dimThin);
				cancelButton.setPreferredSize(dimThin);
				cancelButton.setIcon(cancelIconArray.get(2));
				mController.getFrame().dispose();
				mController.removePropertyChangeListener();
			}
		};
	}

	/**
	 * Holds the same state dispatch as the click handler in mSuccessListener, so a new dialog
	 * state has to be added to both switches; a state matching no case throws.
	 */
	private void createSuccessAction() {

		mSuccessAction = new FJAction() {
			private static final long serialVersionUID = -2253750822632223334L;

			public void doAction(ActionEvent ae) {

				boolean performed = false;
				switch (mDialogState) {
				case Open:
					performed = openWorkspace();
					break;
				case Save:
					performed = saveWorkspace();
					break;
				case Add:
					performed = addFilesToWorkspace();
					break;
				case Browser:
					performed = browserFilesToWorkspace();
					break;
				case ImportDiva:
					performed = importDivaExperimentFile();
					break;
				case ExportImportFileDiva:
					performed = exportImportDivaExperimentFile();
					break;
				case ExportFolderDiva:
					performed = exportFolderDivaExperimentFile();
					break;
				default:
					throw new NullPointerException(
							"This Envoy dialog State doesn't exist and "
							+ "application is trying to use default state which is null");
				}
				
				// A handler returning false, such as a failed save or opening a folder, keeps the
				// window open.
				if(performed) {
					successIconArray.get(2).setDimension(dimThin);
					successButton.setPreferredSize(dimThin);
					successButton.setIcon(successIconArray.get(2));
					mController.getFrame().dispose();
					mController.removePropertyChangeListener();
				}
			}
		};
	}

	/**
	 * Collects FCS-type files from the selected items, descending into selected folders, and adds
	 * them to the workspace. Files that could not be added are named to the user, and the dialog
	 * closes either way.
	 */
	private boolean addFilesToWorkspace() {
		List<AbstractEnvoyObject> filesToDownload = new ArrayList<>();
		for (AbstractEnvoyObject abstractEnvoyObject : mFilesAndFolders.getSelectedItems()) {
			// Data files only; folders are searched through getFiles.
			getFiles(abstractEnvoyObject, filesToDownload, true, false);
		}

		List<EnvoyFile> newFilesToDownload = new ArrayList<>();
		for (AbstractEnvoyObject abstractEnvoyObject : filesToDownload) {
			if (abstractEnvoyObject instanceof EnvoyFile) {
				newFilesToDownload.add((EnvoyFile) abstractEnvoyObject);
			}
		}

		try {
			// A failure is reported to the user, and the method still returns true so the window
			// closes.
			EnvoyUtil.getInstance().addSamplesFromEnvoy(null, mController.getWorkspace(), newFilesToDownload);
		} catch (EnvoyException e) {
			e.printStackTrace();
			SDialogs.notify(e.getMessage());
		}

		// Close the dialog and return
		return true;
	}

	private boolean browserFilesToWorkspace() {
		List<AbstractEnvoyObject> filesToDownload = new ArrayList<>();
		for (AbstractEnvoyObject abstractEnvoyObject : mFilesAndFolders.getSelectedItems()) {
			getFiles(abstractEnvoyObject, filesToDownload, true, false);
		}

		// With nothing chosen in the files list, the data files held directly by the selected
		// projects and workflows are used instead; their folders are not searched.
		if (mFilesAndFolders.getSelectedItems().isEmpty()) {
			for (EnvoyProject p : mProjects.getSelectedItems()) {
				for (EnvoyFile f : p.getFiles()) {
					if (isFcsFile(f.getName())) {
						filesToDownload.add(f);
					}
				}
			}

			for (EnvoyWorkflow p : mWorkflows.getSelectedItems()) {
				for (EnvoyFile f : p.getFiles()) {
					if (isFcsFile(f.getName())) {
						filesToDownload.add(f);
					}
				}
			}
		}

		List<EnvoyFile> newFilesToDownload = new ArrayList<>();
		for (AbstractEnvoyObject abstractEnvoyObject : filesToDownload) {
			if (abstractEnvoyObject instanceof EnvoyFile) {
				newFilesToDownload.add((EnvoyFile) abstractEnvoyObject);
			}
		}

		try {
			EnvoyUtil.getInstance().browserSamplesFromEnvoy(mController.getWorkspace(), newFilesToDownload);
		} catch (EnvoyException e) {
			e.printStackTrace();
			SDialogs.notify(e.getMessage());
		}

		// Close the dialog and return
		return true;
	}
	
	/**
	 * Shows the import dialog, downloads the selected .xml files (found inside folders as well)
	 * and hands the first downloaded file to it. True is returned in every case, including when no
	 * dialog is available or the download fails, so the window always closes.
	 */
	private boolean importDivaExperimentFile() {
		ImportDivaDialog importDivaDialog = ImportDivaDialog.getImportDivaDialog(mController.getWorkspace());
		if (importDivaDialog != null){
			if (!importDivaDialog.isVisible()) {
				importDivaDialog.setVisible(true);				
			}

			List<AbstractEnvoyObject> filesToDownload = new ArrayList<>();
			for (AbstractEnvoyObject abstractEnvoyObject : mFilesAndFolders.getSelectedItems()) {
				getFiles(abstractEnvoyObject, filesToDownload, false, true);
			}

			List<EnvoyFile> newFilesToDownload = new ArrayList<>();
			for (AbstractEnvoyObject abstractEnvoyObject : filesToDownload) {
				if (abstractEnvoyObject instanceof EnvoyFile) {
					newFilesToDownload.add((EnvoyFile) abstractEnvoyObject);
				}
			}

			try {
				List<File> downloadedFiles = EnvoyUtil.getInstance().downloadDivaExperimentFiles(mController.getWorkspace(), newFilesToDownload);
				if (!downloadedFiles.isEmpty()) {
					importDivaDialog.inputFileSelected(downloadedFiles.get(0));					 
				}
			} catch (EnvoyException e) {
				e.printStackTrace();
			}			
		}
		// Close the dialog and return
		return true;
	}
	
	/**
	 * Hands the current folder to the export dialog. With no breadcrumbs, getCurrentFolder returns
	 * a new folder object for the project's top level, which is an EnvoyFolder and is passed as
	 * well.
	 */
	private boolean exportFolderDivaExperimentFile() {
		
		ExportDivaDialog exportDivaDialog = ExportDivaDialog.getExportDivaDialog(mController.getWorkspace());
		if (exportDivaDialog != null) {
			if (!exportDivaDialog.isVisible()) {
				exportDivaDialog.setVisible(true);
			}
			
			AbstractEnvoyObject currentFolder = getCurrentFolder();
			if (currentFolder instanceof EnvoyFolder) {
				exportDivaDialog.selectFolderExperimentFile((EnvoyFolder) currentFolder);
			}
		} 
		return true;	
	}
	
	/**
	 * Only the first .xml file found among the selection and its folders is passed to the export
	 * dialog; the loop stops there.
	 */
	private boolean exportImportDivaExperimentFile() {
		ExportDivaDialog exportDivaDialog = ExportDivaDialog.getExportDivaDialog(mController.getWorkspace());
		if (exportDivaDialog != null) {
			if (!exportDivaDialog.isVisible()) {
				exportDivaDialog.setVisible(true);
			}
			
			List<AbstractEnvoyObject> filesToDownload = new ArrayList<>();
			for (AbstractEnvoyObject abstractEnvoyObject : mFilesAndFolders.getSelectedItems()) {
				getFiles(abstractEnvoyObject, filesToDownload, false, true);
			}
			
			for (AbstractEnvoyObject ef : filesToDownload) {
				if (ef instanceof EnvoyFile) {
					exportDivaDialog.importDivaExperimentFile((EnvoyFile) ef);
					break;
				}
			}
		} 
		return true;
	}

	/**
	 * The name gets .wsp appended unless it already ends with it, compared case-sensitively: run1
	 * becomes run1.wsp, run1.wsp stays, and run1.WSP becomes run1.WSP.wsp.
	 */
	private boolean saveWorkspace() {
		String path = getCurrentFolderPath();
		BDRCOrganization org = FEBState.getInstance().getSelectedOrganization();
		EnvoyProject proj = FEBState.getInstance().getSelectedProject();
		EnvoyWorkflow work = FEBState.getInstance().getSelectedWorkflow();
		String file = mFileNameField.getText();

		if (!file.endsWith(".wsp")) {
			file = file + ".wsp";
		}

		try {
			// A selected workflow takes priority over the project for both the target ID and the
			// group ID; with neither selected, both are empty strings.
			String projectOrWorkflowId = (work == null ? (proj == null ? "" : proj.getId()) : work.getId());
			String groupId = (work == null ? (proj == null ? "" : proj.getGroupId()) : work.getGroupId());
			EnvoyUtil.getInstance().saveToEnvoy(mController.getWorkspace(), file, path.toString(), groupId,
					org.getId(), projectOrWorkflowId);
		} catch (EnvoyException e) {
			e.printStackTrace();
			SDialogs.notify(e.getMessage());
			return false;
		}

		// Close the dialog and return
		return true;
	}

	private String getCurrentFolderPath() {
		return EnvoyUtil.getEnvoyPath(getCurrentFolder());
	}

	/**
	 * The last breadcrumb is the folder the user has opened. With no crumbs, a new unnamed folder
	 * object with a fresh ID is built from createJSONObject and parented to the selected project,
	 * so callers get the project's top level; this branch needs a selected project.
	 */
	private AbstractEnvoyObject getCurrentFolder() {
		Component[] widgets = mFilesAndFolders.getAllWidgets();
		
		if (widgets.length > 0) {
			return (AbstractEnvoyObject) ((LinkedLabel) widgets[widgets.length-1]).getLink();
		} else {
			AbstractEnvoyObject envObj = new EnvoyFolder(createJSONObject(""), FEBState.getInstance().getSelectedProject().getGroupId(), FEBState.getInstance().getSelectedProject().getTaskspaceId());
			envObj.setParent(FEBState.getInstance().getSelectedProject());
			 
			return envObj;
		}
	}

	/**
	 * Builds a new modal dialog on every call. It is placed from the workspace window's shoulder
	 * point, offset by a quarter of this window's width and a third of its height, and sized to
	 * half the width and height / 3.5, less 120 and 30 on Mac: a 1000 x 700 window gives 500 x
	 * 200, or 380 x 170 on Mac.
	 */
	private FJDialog getNewFolderDialog() {
		
		FJDialog newFolderNameDialog = new FJDialog(mController.getFrame(), new DictKey("Create New Folder"));
		newFolderNameDialog.setIconImage(IconUtil.resizableIconToImage(new bd_icon(), FEBController.ICON_WIDTH, FEBController.ICON_HEIGHT));
		
		Point p = WindowManager.getShoulderLocation(mController.getWorkspace().getFrame());
		newFolderNameDialog.setLocation(p.x + mController.getFrame().getWidth() / 4,
				p.y + mController.getFrame().getHeight() / 3);
		newFolderNameDialog.setModal(true);
		
		int wOffset = 0;
		int hOffset = 0;
		if (HomeEnv.isMac()) {
		    wOffset = 120;
		    hOffset = 30;
		}
		newFolderNameDialog.setSize(mController.getFrame().getWidth() / 2 - wOffset, (int) (mController.getFrame().getHeight() / 3.5) - hOffset);

		// Stored in the field so the Save action below reads its current text; each new dialog
		// replaces it with a field prefilled with myNewFolder.
		newFolderNameField = new FJTextField("myNewFolder");
		
		// Save creates the folder object and hides the dialog; Cancel only hides it.
		addComponentsToNewFolderDialog(newFolderNameDialog, new FJAction() {
			private static final long serialVersionUID = 7407391900859938613L;

			public void doAction(ActionEvent ae) {
				configureNewFolderObject (newFolderNameField.getText());
				newFolderNameDialog.setVisible(false);
			}
		}, new FJAction() {
			private static final long serialVersionUID = -7730742961670786818L;

			public void doAction(ActionEvent ae) {
				newFolderNameDialog.setVisible(false);
			}
		});
		newFolderNameDialog.pack();
		newFolderNameDialog.setResizable(false);
		newFolderNameField.setFocusable(true);
		
		return newFolderNameDialog;
	}

	/**
	 * Each click builds a fresh dialog. Because the dialog is modal, setVisible blocks here until
	 * Save or Cancel hides it.
	 */
	private void createFolderAction() {
		mNewFolderNameAction = new FJAction() {
			private static final long serialVersionUID = 9063145559621892104L;

			public void doAction(ActionEvent ae) {
					FJDialog newFolderDialog = getNewFolderDialog();
					newFolderDialog.toFront();
					newFolderDialog.requestFocus();
					newFolderDialog.setVisible(true);
					
			}
		};
	}

	/**
	 * A folder is opened in place: its contents are listed, a crumb is added, and false keeps the
	 * dialog open. A file is downloaded and opened, and true closes the dialog; a failure to open
	 * is shown to the user and keeps it open. Any other type returns false.
	 */
	private boolean openWorkspace() {
		boolean performed = false;

		AbstractEnvoyObject fileOrFolder = mController.getModel().getSelectedFileOrFolder();

		// Opening a folder lists its contents and adds it as the last breadcrumb, which
		// getCurrentFolder then reports.
		if ("folder".equals(fileOrFolder.getType())) {
			mFilesAndFolders.addFilesAndFolders(fileOrFolder);
			mFilesAndFolders.addWidget(new LinkedLabel<AbstractEnvoyObject>(fileOrFolder.getName(), fileOrFolder));

		} else if ("file".equals(fileOrFolder.getType())) {
			try {
				performed = true;
				mController.getWorkspace().getJFrame().setStatus("Downloading " + fileOrFolder.getName(), 5000);
				EnvoyUtil.getInstance().openWorkspaceFromEnvoy((EnvoyFile) fileOrFolder, false);
			} catch (EnvoyException e) {
				e.printStackTrace();
				SDialogs.notify(e.getMessage());
				performed = false;
			}
		}

		return performed;
	}

	private FJButton createButton(String title, FJAction action, Dimension dim) {
		FJButton createdButton = GuiFactory.makeButton(action);
		createdButton.setText(title);
		GuiFactory.setSizes(createdButton, dim);
		return createdButton;
	}

	/**
	 * Builds an image label that acts as the success button. Hovering shows the clicked icon,
	 * leaving restores the active icon, and a click runs the handler for the dialog state. The
	 * listener is kept in mSuccessListener so setSuccessEnabled can detach it.
	 */
	private JLabel newCreateSuccessButton(String title, ArrayList<ResizableIcon> icons, FJAction faction) {
		JLabel createdButton = new JLabel();
		createdButton.setHorizontalAlignment(SwingConstants.CENTER);
		for (ResizableIcon icon : icons) {
			icon.setDimension(dimNorm);
		}
		createdButton.setVerticalAlignment(SwingConstants.CENTER);
		createdButton
				.setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
						BorderFactory.createEmptyBorder(4, 4, 4, 4)
				));
		// The inactive icon is replaced at once, so the label starts out showing the active icon.
		createdButton.setIcon(icons.get(0));
		createdButton.setIcon(icons.get(1));
		// MouseListener
		JLabel finalCreatedButton = createdButton;
		for (ResizableIcon imageButton : icons) {
			imageButton.setDimension(dimNorm);
		}

		mSuccessListener = new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}

				// handle each click only once
				e.consume();
				
				boolean performed = false;
				switch (mDialogState) {
				case Open:
					performed = openWorkspace();
					break;
				case Save:
					performed = saveWorkspace();
					break;
				case Add:
					performed = addFilesToWorkspace();
					break;
				case Browser:
					performed = browserFilesToWorkspace();
					break;
				case ImportDiva:
					performed = importDivaExperimentFile();
					break;
				case ExportImportFileDiva:
					performed = exportImportDivaExperimentFile();
					break;
				case ExportFolderDiva:
					performed = exportFolderDivaExperimentFile();
					break;
				default:
					throw new NullPointerException(
							"This "
							+ "Data Hub" 
							+ " dialog State doesn't exist and "
							+ "application is trying to use default state which is null");
				}
				 
				if(performed) {
					successIconArray.get(2).setDimension(dimThin);
					successButton.setPreferredSize(dimThin);
					successButton.setIcon(successIconArray.get(2));

					mController.getFrame().dispose();
					mController.removePropertyChangeListener();
				}
				
			}

			@Override
			public void mousePressed(MouseEvent e) {

				// While the label is pressed, the clicked icon shrinks from 60 x 25 to 55 x 22,
				// and release restores 60 x 25, giving a pushed look.
				finalCreatedButton.setOpaque(true);
				icons.get(2).setDimension(dimThin);
				finalCreatedButton.setBorder(
						new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
								BorderFactory.createEmptyBorder(4, 4, 4, 4)
						));
			}

			@Override
			public void mouseReleased(MouseEvent e) {

				finalCreatedButton.setOpaque(false);
				finalCreatedButton.setPreferredSize(dimLab);
				icons.get(2).setDimension(dimNorm);
				finalCreatedButton.setBorder(
						new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
								BorderFactory.createEmptyBorder(4, 4, 4, 4)
						));
			}

			@Override
			public void mouseEntered(MouseEvent e) {

				finalCreatedButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// Hovering shows the clicked icon, and leaving restores the active one.
				finalCreatedButton.setIcon(icons.get(2));
				finalCreatedButton.setPreferredSize(dimLab);
				icons.get(2).setDimension(dimNorm);
			}

			@Override
			public void mouseExited(MouseEvent e) {

				finalCreatedButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalCreatedButton.setIcon(icons.get(1));
				icons.get(1).setDimension(dimNorm);
				finalCreatedButton.setPreferredSize(dimLab);
			}
		};
		
		createdButton.addMouseListener(mSuccessListener);
		createdButton.setPreferredSize(dimNorm);
		return createdButton;
	}

	/**
	 * Same look as the success label, but a click always closes the window whatever the state, and
	 * this listener is never detached.
	 */
	private JLabel newCreateCancelButton(String title, ArrayList<ResizableIcon> icons, FJAction faction) {
		JLabel createdButton = new JLabel();
		createdButton.setHorizontalAlignment(SwingConstants.CENTER);
		for (ResizableIcon icon : icons) {
			icon.setDimension(dimNorm);
		}
		createdButton.setVerticalAlignment(SwingConstants.CENTER);
		createdButton
				.setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
						BorderFactory.createEmptyBorder(4, 4, 4, 4)
				));
		createdButton.setIcon(icons.get(0));
		createdButton.setIcon(icons.get(1));
		// MouseListener
		JLabel finalCreatedButton = createdButton;
		for (ResizableIcon resizableIcon : icons) {
			resizableIcon.setDimension(dimNorm);
		}

		mCancelListener = new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {

				cancelIconArray.get(2).setDimension(dimThin);
				cancelButton.setPreferredSize(dimThin);
				cancelButton.setIcon(cancelIconArray.get(2));

				mController.getFrame().dispose();
				mController.removePropertyChangeListener();

			}

			@Override
			public void mousePressed(MouseEvent e) {

				finalCreatedButton.setOpaque(true);
				icons.get(2).setDimension(dimThin);
				finalCreatedButton.setBorder(
						new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
								BorderFactory.createEmptyBorder(4, 4, 4, 4)
						));
			}

			@Override
			public void mouseReleased(MouseEvent e) {

				finalCreatedButton.setOpaque(false);
				finalCreatedButton.setPreferredSize(dimLab);
				icons.get(2).setDimension(dimNorm);
				finalCreatedButton.setBorder(
						new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
								BorderFactory.createEmptyBorder(4, 4, 4, 4)
						));
			}

			@Override
			public void mouseEntered(MouseEvent e) {

				finalCreatedButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				finalCreatedButton.setIcon(icons.get(2));
				finalCreatedButton.setPreferredSize(dimLab);
				icons.get(2).setDimension(dimNorm);
			}

			@Override
			public void mouseExited(MouseEvent e) {

				finalCreatedButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalCreatedButton.setIcon(icons.get(1));
				icons.get(1).setDimension(dimNorm);
				finalCreatedButton.setPreferredSize(dimLab);
			}
		};

		createdButton.addMouseListener(mCancelListener);
		createdButton.setPreferredSize(dimNorm);
		return createdButton;
	}

	/**
	 * @return true if dialog is Add or Browser
	 */
	public boolean isSelectingFCS() {
		return (mDialogState.equals(EnvoyDialogStatesEnum.Add)) || (mDialogState.equals(EnvoyDialogStatesEnum.Browser));
	}

	/**
	 * @return true if dialog is Open or Save
	 */
	public boolean isSelectingOpenOrSave() {
		return (mDialogState.equals(EnvoyDialogStatesEnum.Open)) || (mDialogState.equals(EnvoyDialogStatesEnum.Save));
	}

	/**
	 * Resets the name field and the count so names from the previous selection do not linger while
	 * the new selection is counted.
	 */
	private void clearTextIfAdding() {
		if ((mDialogState.equals(EnvoyDialogStatesEnum.Add)) || (mDialogState.equals(EnvoyDialogStatesEnum.Browser))) {
			mFileNameField.setText("");
			fileCountLabel.setText("0");
		}
	}

	/**
	 * Each list listener ignores events that are still adjusting, so a drag selection is handled
	 * once when it ends. It then clears the Add/Browser text, reads the selection and forwards the
	 * first item to the controller.
	 */
	private void createListeners() {
		// ActionListener for Organization UI Component
		mOrganizationsListener = new ActionListener() {

			// Forwards the chosen organization and clears the breadcrumbs, since a folder path
			// from the old organization no longer applies.
			@Override
			public void actionPerformed(ActionEvent e) {
				BDRCOrganization selectedOrg = (BDRCOrganization) mOrganizations.getSelectedItem();
				if (selectedOrg != null) {
					mController.selectOrganization(selectedOrg);
					// Reset the bread crumb panel
					mFilesAndFolders.removeAllWidgets();
					FEB.this.validate();
					FEB.this.repaint();
				}
			}
		};

		if (mOrganizations != null) {
			mOrganizations.addActionListener(mOrganizationsListener);

			// Listener for Group List UI Component
			mGroupsListener = new ListSelectionListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) {
						return;
					}

					clearTextIfAdding();

					// The cast requires getSelectedItems to return an ArrayList; any other list
					// type would throw ClassCastException here.
					List<EnvoyGroup> items = (ArrayList<EnvoyGroup>) mGroups.getSelectedItems();
					validateSaveState();

					if (!items.isEmpty()) {
						mController.selectGroup(items.get(0));
						// Reset the bread crumb ListSelectionPanel
						mFilesAndFolders.removeAllWidgets();
						FEB.this.validate();
						FEB.this.repaint();
					}
				}
			};
			mGroups.addSelectionListener(mGroupsListener);

			// Listener for Project List UI Component
			mProjectsListener = new ListSelectionListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void valueChanged(ListSelectionEvent e) {

					if (e.getValueIsAdjusting()) {
						return;
					}

					clearTextIfAdding();

					List<EnvoyProject> items = (ArrayList<EnvoyProject>) mProjects.getSelectedItems();
					// Folder creation needs a project, so New Folder follows whether a project is
					// selected.
					addNewFolderButton.setEnabled(!items.isEmpty());
					
					validateSaveState();

					if (!items.isEmpty()) {
						mController.selectProject(items.get(0));
						// Reset the bread crumb panel
						mFilesAndFolders.removeAllWidgets();
						FEB.this.validate();
						FEB.this.repaint();
					}
				}
			};
			mProjects.addSelectionListener(mProjectsListener);

			// Listener for Workflows List UI Component
			mWorkflowsListener = new ListSelectionListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) {
						return;
					}

					clearTextIfAdding();

					List<EnvoyWorkflow> items = (ArrayList<EnvoyWorkflow>) mWorkflows.getSelectedItems();
					// The reverse of the project rule: folders cannot be created under a workflow,
					// so New Folder is on only while no workflow is selected.
					addNewFolderButton.setEnabled(items.isEmpty());
					if (!items.isEmpty()) {
						mController.selectWorkflow(items.get(0));
					}
				}
			};
			mWorkflows.addSelectionListener(mWorkflowsListener);

			// Listener for Files/Folders List UI Component
			mFilesAndFoldersListener = new ListSelectionListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) {
						return;
					}

					clearTextIfAdding();
					// Only the first selected item goes to the controller;
					// decideValidityOfControls reads the full selection again.
					List<AbstractEnvoyObject> items = (ArrayList<AbstractEnvoyObject>) mFilesAndFolders.getSelectedItems();
					if(!items.isEmpty()){
						mController.selectFileOrFolder(items.get(0));
					}
					decideValidityOfControls();
				}
			};
			mFilesAndFolders.addSelectionListener(mFilesAndFoldersListener);
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Names are matched exactly and case-sensitively. FileSelected and Folderselected, spelled
		// as here, both lead to fileAndFolderUpdates, and other names are ignored.
		switch (evt.getPropertyName()) {

		case "OrganizationSelected":
			organizationUpdates();
			break;
		case "GroupSelected":
			groupUpdates();
			break;
		case "ProjectSelected":
			projectUpdates();
			break;
		case "WorkflowSelected":
			workflowUpdates();
			break;
		case "FileSelected":
		case "Folderselected":

			fileAndFolderUpdates();
			break;
		default:
			break;
		}
	}

	/**
	 * Orders by lower-cased name and treats anything that is not an AbstractEnvoyObject as an
	 * empty name. Two files with equal names are ordered by their ISO-8601 createdAt instants,
	 * oldest first; if either fails to parse, the error is printed and the pair counts as equal.
	 * Run.fcs and run.fcs both compare as run.fcs, so they fall back to their creation times.
	 */
	private static Comparator getComparator() {
		if (envoyObjectComparator == null) {
			envoyObjectComparator = new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {

					String o1Name = "";
					String o2Name = "";
					if (o1 instanceof AbstractEnvoyObject) {
						o1Name = ((AbstractEnvoyObject) o1).getName().toLowerCase();
					}

					if (o2 instanceof AbstractEnvoyObject) {
						o2Name = ((AbstractEnvoyObject) o2).getName().toLowerCase();
					}
					
					int comparison = o1Name.compareTo(o2Name);
					
					if ((comparison == 0) && (o1 instanceof EnvoyFile) && (o2 instanceof EnvoyFile)) {
						try {
							Instant o1Created = Instant.parse(((EnvoyFile)o1).getCreatedAt());
							Instant o2Created = Instant.parse(((EnvoyFile)o2).getCreatedAt());
							return o1Created.compareTo(o2Created);
						} catch (DateTimeParseException exc) {
							System.out.println("FEB.envoyObjectComparator " + exc.getLocalizedMessage());
						}
					}
					
					return comparison;
				}

			};
		}

		return envoyObjectComparator;
	}
	
	/**
	 * Filters and sorts the files for a dialog state. With the show-all preference, the given list
	 * itself is sorted and returned, so the caller's list is reordered. Otherwise folders always
	 * pass, analysis files pass in Open and Save, data files pass only in Add, and .xml files pass
	 * in every state. In Add, [b.wsp, a.fcs, Dir, c.xml] gives [a.fcs, c.xml, Dir].
	 */
	public static List<AbstractEnvoyObject> getSortedFiles(List<AbstractEnvoyObject> files, EnvoyDialogStatesEnum dialogState) {
		
		boolean showAll = BDRCPrefs.getInstance().showAllFiles();
		List<AbstractEnvoyObject> shownFiles = new ArrayList<>();
		if (showAll) {
			shownFiles = files;
		} else {
			boolean isSelectingOpenOrSave = (dialogState == EnvoyDialogStatesEnum.Open)
					|| (dialogState == EnvoyDialogStatesEnum.Save);

			boolean isSelectingFCS = (dialogState == EnvoyDialogStatesEnum.Add);

			for (AbstractEnvoyObject fileOrFolder : files) {
				if (fileOrFolder instanceof EnvoyFolder) {
					shownFiles.add(fileOrFolder);
				} else if (isSelectingOpenOrSave && isFensaZaAnalysisFile(fileOrFolder.getName())) {
					shownFiles.add(fileOrFolder);
				} else if (isSelectingFCS && isFcsFile(fileOrFolder.getName())) {
					shownFiles.add(fileOrFolder);
				} else if (isDivaExperimentFile(fileOrFolder.getName())) { 
					shownFiles.add(fileOrFolder);				
				}
			}
		}
	
		Collections.sort(shownFiles, getComparator());
		return shownFiles;
	}

	/**
	 * When the base directory in EnvoyDialogSates changes, the files and folders
	 * shown in the FilesAndFolders listselection Panel are updated.
	 */

	private void organizationUpdates() {
		// Refills groups and projects from the organization, empties workflows and files, clears
		// the breadcrumbs and disables success. The select calls with null then clear every lower
		// selection in both the lists and the model.
		FEBState model = mController.getModel();
		BDRCOrganization selectedOrg = model.getSelectedOrganization();

		if (selectedOrg != null) {
			List<EnvoyGroup> groupItems = selectedOrg.getGroups();
			Collections.sort(groupItems, getComparator());
			mGroups.setItems(groupItems);

			List<EnvoyProject> projectItems = selectedOrg.getProjects();
			Collections.sort(projectItems, getComparator());
			mProjects.setItems(projectItems);

			List<EnvoyWorkflow> workflowItems = new ArrayList<EnvoyWorkflow>();
			Collections.sort(workflowItems, getComparator());
			mWorkflows.setItems(workflowItems);

			mFilesAndFolders.setItems(getSortedFiles(new ArrayList<AbstractEnvoyObject>(), mDialogState));
			mFilesAndFolders.removeAllWidgets();
			setSuccessEnabled( false);

			selectGroup(null);
			selectProject(null);
			selectWorkflow(null);
			selectFileOrFolder(null);
		}
	}

	/**
	 * Works like organizationUpdates one level down: projects, workflows and all files come from
	 * the group, and the project, workflow and file selections are cleared.
	 */
	private void groupUpdates() {

		FEBState model = mController.getModel();
		EnvoyGroup group = model.getSelectedGroup();

		if (group != null) {
			List<EnvoyProject> projectItems = group.getProjects();
			Collections.sort(projectItems, getComparator());
			mProjects.setItems(projectItems);

			List<EnvoyWorkflow> workflowItems = group.getWorkflows();
			Collections.sort(workflowItems, getComparator());
			mWorkflows.setItems(workflowItems);

			mFilesAndFolders.setItems(getSortedFiles(group.getAllFilesAndFolders(), mDialogState));
			mFilesAndFolders.removeAllWidgets();
			setSuccessEnabled(false);

			selectProject(null);
			selectWorkflow(null);
			selectFileOrFolder(null);
		}
	}

	/**
	 * Lists the project's workflows and files, then clears the breadcrumbs and the workflow and
	 * file selections. In Save and ExportFolderDiva it also re-checks the success label and
	 * enables New Folder.
	 */
	public void projectUpdates() {
		FEBState model = mController.getModel();
		EnvoyProject selProj = model.getSelectedProject();
		
		if(selProj == null) return;

		List<EnvoyWorkflow> workflowItems = selProj.getWorkflows();
		Collections.sort(workflowItems, getComparator());
		mWorkflows.setItems(workflowItems);

		mFilesAndFolders.setItems(getSortedFiles(selProj.getFilesAndFolders(), mDialogState));

		// For saving files the user can create folders
		if ((mDialogState == EnvoyDialogStatesEnum.Save) || (mDialogState == EnvoyDialogStatesEnum.ExportFolderDiva)) {

			if (selProj != null) {
				validateSaveState();
				addNewFolderButton.setEnabled(selProj != null);
			}
		}
		mFilesAndFolders.removeAllWidgets();

		selectWorkflow(null);
		selectFileOrFolder(null);
	}

	/**
	 * With no workflow, Save re-enables New Folder and nothing else changes. Otherwise the files
	 * list shows the workflow's contents, and its parent project, when known, is selected so the
	 * left lists agree with it.
	 */
	public void workflowUpdates() {
		FEBState model = mController.getModel();
		EnvoyWorkflow selWork = model.getSelectedWorkflow();

		if (selWork == null) {
			if (mDialogState == EnvoyDialogStatesEnum.Save) {
				addNewFolderButton.setEnabled(true);
			}
			return;
		} else if (mDialogState == EnvoyDialogStatesEnum.Save) { // Cannot support folder creation under workflows.
			addNewFolderButton.setEnabled(false);
		}

		mFilesAndFolders.setItems(getSortedFiles(selWork.getFilesAndFolders(), mDialogState));
		mFilesAndFolders.removeAllWidgets();

		EnvoyProject proj = selWork.getParentProject();
		if (proj != null) {
			selectProject(proj);
		}
		selectWorkflow(selWork);
		selectFileOrFolder(null);
	}

	/**
	 * Brings the left lists in line with the selected item's holder. A project holder is selected
	 * and the workflow is cleared; for a study holder, the study's parent is selected as the
	 * project. A workflow holder selects its project, reached directly or through a study, and the
	 * workflow itself. Any other holder, such as a folder, leaves the left lists as they are.
	 */
	public void fileAndFolderUpdates() {

		FEBState model = mController.getModel();
		AbstractEnvoyObject fileOrFolder = model.getSelectedFileOrFolder();

		if (fileOrFolder == null) {
			return;
		}

		AbstractEnvoyObject parentObject = fileOrFolder.getParent();
		if (parentObject != null) {
			switch (parentObject.getType()) {
			case "project":
				selectProject((EnvoyProject) parentObject);
				selectWorkflow(null);
				break;
			case "study":
				EnvoyProject prj = parentObject == null ? null : (EnvoyProject) parentObject.getParent();
				selectProject(prj);
				selectWorkflow(null);
				break;
			case "workflow":
				AbstractEnvoyObject mayBeProject = parentObject == null ? null : parentObject.getParent();
				if (mayBeProject instanceof EnvoyProject) {
					selectProject((EnvoyProject) mayBeProject);
				} else if (mayBeProject instanceof EnvoyStudy) {
					selectProject((EnvoyProject) mayBeProject.getParent());
				}

				selectWorkflow((EnvoyWorkflow) parentObject);
				break;
			}

		}

		selectFileOrFolder(fileOrFolder);
	}

	// ============//
	// SELECTION //
	// ============//

	private void selectGroup(EnvoyGroup group) {
		// The listener is off while the list changes, so setting the selection in code does not
		// call the controller again; the model is then given the same value.
		mGroups.removeSelectionListener(mGroupsListener);
		mGroups.setSelectedItem(group);
		mGroups.addSelectionListener(mGroupsListener);
		if (group != null){
			validateSaveState();
		}
		mController.getModel().setSelectedGroup(group, false);
	}

	/**
	 * Same pattern as selectGroup; project and workflow changes also re-check whether delete is
	 * possible.
	 */
	private void selectProject(EnvoyProject proj) {
		mProjects.removeSelectionListener(mProjectsListener);
		mProjects.setSelectedItem(proj);
		mProjects.addSelectionListener(mProjectsListener);
		if (proj != null){
			validateSaveState();
		}
		mController.getModel().setSelectedProject(proj, false);
		setDeleteButtonEnablement();
	}

	private void selectWorkflow(EnvoyWorkflow work) {
		mWorkflows.removeSelectionListener(mWorkflowsListener);
		mWorkflows.setSelectedItem(work);
		mWorkflows.addSelectionListener(mWorkflowsListener);
		if (work != null){
			validateSaveState();
		}
		mController.getModel().setSelectedWorkflow(work, false);
		setDeleteButtonEnablement();
	}

	/**
	 * Also re-runs the success-label rules for the state, since the file selection drives them.
	 */
	private void selectFileOrFolder(AbstractEnvoyObject folder) {
		mFilesAndFolders.removeSelectionListener(mFilesAndFoldersListener);
		mFilesAndFolders.setSelectedItem(folder);
		mFilesAndFolders.addSelectionListener(mFilesAndFoldersListener);
		mController.getModel().setSelectedFileOrFolder(folder, false);
		
		decideValidityOfControls();
		
		setDeleteButtonEnablement();
	}

	/**
	 * Delete is possible when a file or folder, a workflow or a project is selected in the shared
	 * state.
	 */
	private void setDeleteButtonEnablement() {
		boolean canDelete = (FEBState.getInstance().getSelectedFileOrFolder() != null);
		canDelete = canDelete 
				|| (FEBState.getInstance().getSelectedWorkflow() != null)
				|| (FEBState.getInstance().getSelectedProject() != null);
		deleteButton.setEnabled(canDelete);
	}

	// FCS file selections for file area

	private int setAddModeSelectedFilesAndCount(boolean isSelectingFCS, boolean isSelectingDiva) {
		// Collects the matching files from the selection, writes their names, joined by commas,
		// into the name field and the count into the label, and returns the count. In Browser with
		// no file chosen, the data files held directly by the selected projects and workflows are
		// used.
		StringBuffer selectedFiles = new StringBuffer();

		List<AbstractEnvoyObject> filesToDownload = new ArrayList<>();
		for (AbstractEnvoyObject abstractEnvoyObject : mFilesAndFolders.getSelectedItems()) {
			getFiles(abstractEnvoyObject, filesToDownload, isSelectingFCS, isSelectingDiva);
		}

		if (isSelectingFCS && 
				(mDialogState == EnvoyDialogStatesEnum.Browser) 
				&& (mFilesAndFolders.getSelectedItems().isEmpty())) {
			
			for (EnvoyProject p : mProjects.getSelectedItems()) {
				for (EnvoyFile f : p.getFiles()) {
					if (isFcsFile(f.getName())) {
						filesToDownload.add(f);
					}
				}
			}

			for (EnvoyWorkflow p : mWorkflows.getSelectedItems()) {
				for (EnvoyFile f : p.getFiles()) {
					if (isFcsFile(f.getName())) {
						filesToDownload.add(f);
					}
				}
			}

		}

		for (AbstractEnvoyObject envObj : filesToDownload) {
			selectedFiles.append(envObj.getName() + ", ");
		}

		if (selectedFiles.length() > 0) {
			// Appending leaves a trailing comma and space, as in "a.fcs, b.fcs, "; removing the
			// character at length - 2 drops the last comma, and trim drops the space, giving
			// "a.fcs, b.fcs".
			selectedFiles.deleteCharAt(selectedFiles.length() - 2); // Remove the trailing comma
		}

		mFileNameField.setText(selectedFiles.toString().trim());
		int nFiles = filesToDownload.size();
		fileCountLabel.setText(nFiles + "");
		return nFiles;
	}

	/**
	 * Adds file to outFiles when it passes a selected test, and descends through folders at any
	 * depth; items of other types, such as projects, add nothing. A folder holding x.fcs and
	 * sub/y.xml gives [x.fcs] for data files and [y.xml] for .xml files.
	 */
	private void getFiles(AbstractEnvoyObject file, List<AbstractEnvoyObject> outFiles, boolean isSelectingFCS, boolean isSelectingDiva) {

		if ("file".equals(file.getType())) {
			if (isSelectingFCS && isFcsFile(file.getName())) {
				outFiles.add(file);
			} 
			
			if (isSelectingDiva && isDivaExperimentFile(file.getName())) {
				outFiles.add(file);
			}
		} else if ("folder".equals(file.getType())) {
			for (Iterator iter = file.getAllFilesAndFolders().iterator(); iter.hasNext();) {
				AbstractEnvoyObject child = (AbstractEnvoyObject) iter.next();
				getFiles(child, outFiles, isSelectingFCS, isSelectingDiva);
			}
		}
	}

	/**
	 * Builds the JSON description of a new folder: the current user as creator, the current time
	 * as an ISO instant, the given name, an empty description, a random UUID as id, type folder,
	 * no children and version 1. A JSONException is printed and the partly filled object is
	 * returned.
	 */
	private JSONObject createJSONObject(String inName) {
		JSONObject o = new JSONObject();
		try {
			o.put("createdBy", FEBState.getInstance().getUserId());
			o.put("createdAt", Instant.now().toString());
			o.put("name", inName);
			o.put("description", "");
			o.put("id", "" + UUID.randomUUID().toString());
			o.put("type", "folder");
			o.put("childIds", new JSONArray());
			o.put("version", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return o;
	}
	
	private void configureNewFolderObject (String inName) {
		
		JSONObject o = createJSONObject(inName);
		
		AbstractEnvoyObject breadCrumbObj = null;
		// The new folder goes under the last breadcrumb, or under the selected project when there
		// are no crumbs. The crumb index assumes the panel's component count equals the number of
		// widgets in the files panel.
		if (breadCrumbPanel.getComponentCount() == 0) {
			breadCrumbObj = FEBState.getInstance().getSelectedProject();
		} else {
			breadCrumbObj = (AbstractEnvoyObject) ((LinkedLabel) mFilesAndFolders.getAllWidgets()[breadCrumbPanel.getComponentCount()-1]).getLink();	
		}
		
         AbstractEnvoyObject newFolder = new EnvoyFolder(o, breadCrumbObj.getGroupId(), breadCrumbObj.getTaskspaceId());
         newFolder.setParent(breadCrumbObj);
         
         newFolder.setName(inName);
         // The new folder becomes the last breadcrumb, which places the user inside it and makes
         // later saves target it; its contents are then listed, and it is added as a child of its
         // parent.
         mFilesAndFolders.addWidget(new LinkedLabel<AbstractEnvoyObject>(newFolder.getName(), newFolder));
         mFilesAndFolders.addFilesAndFolders(newFolder);
         breadCrumbObj.addChild(newFolder, false);
	}
	
	/**
	 * Stacks the name row, then Save and Cancel, each on its own right-aligned row; the label is
	 * 80 x 30 and the field 300 x 30.
	 */
	private void addComponentsToNewFolderDialog(FJDialog dialog, FJAction succAct, FJAction cancAct) {


		SwingUtil.setPreferredHeight(ComponentsDimension.height, newFolderNameField);

		FJButton success = createButton("Save", succAct, ComponentsDimension);
		FJButton cancel = createButton("Cancel", cancAct, ComponentsDimension);

		JPanel contentPane = (JPanel) dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		FJLabel createNewFolderLabel = new FJLabel("Folder name: ");
		Box nameBox = SwingUtil.hbox(createNewFolderLabel,newFolderNameField);
		nameBox = SwingUtil.vbox(nameBox, Box.createVerticalGlue());

		Box saveBox = SwingUtil.hbox(Box.createHorizontalGlue(), success);
		Box cancelBox = SwingUtil.hbox(Box.createHorizontalGlue(), cancel);

		nameBox.setBorder(ALL_DIM_TEN);
		saveBox.setBorder(ALL_DIM_TWO);
		cancelBox.setBorder(ALL_DIM_TWO);

		Dimension labDim = new Dimension(80, 30);
		SwingUtil.setSizes(labDim, createNewFolderLabel);
		labDim = new Dimension(300, 30);
		SwingUtil.setSizes(labDim, newFolderNameField);

		contentPane.add(nameBox);
		contentPane.add(saveBox);
		contentPane.add(cancelBox);
		contentPane.setBorder(TOP_TEN_ALLDIM_ZERO);

	}
	
	/**
	 * Recomputes whether the success button is enabled for the current state. Add and Browser need
	 * at least one FCS-type file, and the first selected item must not be a .wsp, .wspt or .acs
	 * name. Open needs the first selected name to end with one of those suffixes, compared
	 * case-insensitively. Save and ExportFolderDiva defer to validateSaveState. ImportDiva and
	 * ExportImportFileDiva need at least one .xml file.
	 */
	private void decideValidityOfControls() {
		if ((mDialogState == EnvoyDialogStatesEnum.Add) || (mDialogState == EnvoyDialogStatesEnum.Browser)) {
			
			String name = "";
			if (!mFilesAndFolders.getSelectedItems().isEmpty()) {
				name = mFilesAndFolders.getSelectedItems().get(0).getName();
			} 
			
			// Read before the text is cleared. A first selected item with an analysis suffix
			// blocks success even when data files are also chosen.
			boolean isAnalysisFile = isFensaZaAnalysisFile(name);
			clearTextIfAdding();
			setSuccessEnabled(setAddModeSelectedFilesAndCount(true, false) > 0 && !isAnalysisFile);
		} else if (mDialogState == EnvoyDialogStatesEnum.Open) {
			String name = "";
			if (!mFilesAndFolders.getSelectedItems().isEmpty()) {
				name = mFilesAndFolders.getSelectedItems().get(0).getName();
			} 
						
			setSuccessEnabled(isFensaZaAnalysisFile(name));
		} else if ((mDialogState == EnvoyDialogStatesEnum.Save)
				|| (mDialogState == EnvoyDialogStatesEnum.ExportFolderDiva)) {
			validateSaveState();
		} else if ((mDialogState == EnvoyDialogStatesEnum.ImportDiva)
				|| (mDialogState == EnvoyDialogStatesEnum.ExportImportFileDiva)) {					
			setSuccessEnabled(setAddModeSelectedFilesAndCount(false, true) > 0);
		}
	}
	
	// Save is enabled only with a file name and a selected project or workflow
	private void validateSaveState() {
		if (mDialogState != EnvoyDialogStatesEnum.Save && mDialogState != EnvoyDialogStatesEnum.ExportFolderDiva) {
			return;
		}
		String name = mFileNameField.getText();
		boolean projectSelected = !mProjects.getSelectedItems().isEmpty();
		boolean workflowSelected = !mWorkflows.getSelectedItems().isEmpty();
		boolean projectOrWorkflowSelected = workflowSelected || projectSelected;
		boolean enable = true;
		// The empty-name check applies only while the field is on screen, so before the window is
		// shown an empty name does not disable success. A selected project or workflow is needed
		// in every case.
		if (mFileNameField.isShowing() && name.isEmpty()) {
			enable = false;
		}
		if (!projectOrWorkflowSelected) {
			enable = false;
		}
		setSuccessEnabled(enable);
	}

	/**
	 * Matches .fcs, .lmd or .mqd case-insensitively, or else any extension that Integer.parseInt
	 * accepts. sample.001 and a.FCS pass; x.abc, "x.", .123 (no text before the dot) and
	 * x.99999999999, which overflows int, do not.
	 */
	public static boolean isFcsFile(String name) {
		// Data file suffixes
		String[] dataFileTypes = { ".fcs", ".lmd", ".mqd" };
		for (String dataFileType : dataFileTypes) {
			if (name.toLowerCase().endsWith(dataFileType)) {
				return true;
			}
		}

		int idx = name.lastIndexOf("."); //$NON-NLS-1$
		if (idx > 0) {
			String extension = name.substring(idx + 1, name.length());
			// sample 000
			try {
				Integer.parseInt(extension);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Case-insensitive suffix test: a.WSPT passes, while a.wsp.bak does not.
	 */
	public static boolean isFensaZaAnalysisFile(String name) {
		// FJ file suffixes
		String[] fensazaFileTypes = { ".wsp", ".wspt", ".acs" };
		for (String fensazaFileType : fensazaFileTypes) {
			if (name.toLowerCase().endsWith(fensazaFileType)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Only the .xml suffix counts, compared case-insensitively.
	 */
	public static boolean isDivaExperimentFile(String name) {
		// Diva experiment files, usually are the ones selected to Import.
		String[] divaExpFileTypes = { ".xml" };
		for (String divaExpFileType : divaExpFileTypes) {
			if (name.toLowerCase().endsWith(divaExpFileType)) {
				return true;
			}
		}
		
		return false;	
	}

	private void createDeleteAction() {
		// Deletes the most specific selection after a confirmation: the selected file, else the
		// selected workflow, else the selected project. Declining any confirmation, or a delete the
		// server refuses, returns at once.
		mDeleteAction = new FJAction() {

			@Override
			public void doAction(ActionEvent ae) {
				AbstractEnvoyObject parentObject = null;
				AbstractEnvoyObject abstractEnvoyObject = FEBState.getInstance().getSelectedFileOrFolder();
				if (abstractEnvoyObject instanceof EnvoyFile) {
					if(!SDialogs.confirm(new DictKey("Are you sure you want to delete\n" + abstractEnvoyObject.getName() + " ?"), false)) {
						return;
					}
					if (!new EnvoyAPI().submitFileDeleteRequest((EnvoyFile) abstractEnvoyObject)) return;
					parentObject = abstractEnvoyObject.getParent();
					
				}
				
				// Reached with a workflow only when no file was deleted with a known holder, since
				// that sets parentObject; the workflow is the one selected in the shared state.
				AbstractEnvoyObject workflowObject = parentObject == null ? FEBState.getInstance().getSelectedWorkflow() : null;
				
				if (workflowObject != null || workflowObject instanceof EnvoyWorkflow) {
					if(!SDialogs.confirm(new DictKey("Are you sure you want to delete\n" + workflowObject.getName() + " ?"), false)) {
						return;
					}
					if (!new EnvoyAPI().submitWorkflowDeleteRequest((EnvoyWorkflow) workflowObject)) return;
					parentObject = workflowObject.getParent();
				}
				
				// Likewise, the project is considered only when neither step above set
				// parentObject.
				AbstractEnvoyObject projectObject = parentObject == null ? FEBState.getInstance().getSelectedProject() : null;
				
				if (projectObject != null || projectObject instanceof EnvoyProject) {
					if(!SDialogs.confirm(new DictKey("Are you sure you want to delete\n" + projectObject.getName() + " ?"), false)) {
						return;
					}
					if (!new EnvoyAPI().submitProjectDeleteRequest((EnvoyProject) projectObject)) return;
				}

				// The deleted object leaves its holder's list and the lists are shown again.
				if (abstractEnvoyObject instanceof EnvoyFile && parentObject != null) {
					parentObject.getFiles().remove(abstractEnvoyObject);
					mFilesAndFolders.addFilesAndFolders(parentObject);
					selectFileOrFolder(null);
				} else if (workflowObject != null && parentObject instanceof EnvoyProject) {
					((EnvoyProject) parentObject).getWorkflows().remove(workflowObject);
					projectUpdates();
				} else if (workflowObject != null || projectObject != null) {
					// Reached for a project deletion or for a workflow whose holder is not a
					// project; both removals run against the organization's lists before they are
					// refilled.
					FEBState.getInstance().getSelectedOrganization().getWorkflows().remove(workflowObject);
					FEBState.getInstance().getSelectedOrganization().getProjects().remove(projectObject);
					organizationUpdates();
				}
			}
		};
	}

	private ImageIcon gifIconifier(String imageSource) {
		// The relative name resolves against this class's package on the class path.
		return new ImageIcon(FEB.class.getResource(imageSource));
	}

	/**
	 * Loads a class-path image and scales it to width x height with area averaging. The combo
	 * arrow uses 25x25.
	 */
	private ImageIcon scaledImageCreator(String imageSource, int width, int height) {
		BufferedImage img = null;
		Image scaledImage = null;

		URL resource = FEB.class.getResource(imageSource);

		try {
			img = ImageIO.read(resource);
			scaledImage = img.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING);
		} catch (IOException e) {

			e.printStackTrace();
		}

		return new ImageIcon(scaledImage);
	}
	
	/**
	 * Works like getValuesForGivenKey but reads integers through optInt, so a missing or
	 * non-numeric value gives 0: [{"n":3},{"m":1}] with key n gives [3, 0].
	 */
	public static List<Integer> getIntValuesForGivenKey(String jsonArrayString, String key) throws JSONException {
        // Convert the string to a JSON array
        JSONArray jsonArray = new JSONArray(jsonArrayString);

        // Use Java Streams to extract values for the specified key and convert them to integers
        return IntStream.range(0, jsonArray.length())
                .mapToObj(i -> {
                    try {
                        return ((JSONObject) jsonArray.get(i)).optInt(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                })
                .collect(Collectors.toList());
    }
}
