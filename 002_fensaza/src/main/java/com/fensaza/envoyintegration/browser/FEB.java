/*
 * Shows a Swing dialog for browsing an Envoy hierarchy of groups, projects, studies, workflows and
 * files or folders, in one of three modes: adding FCS samples, saving the workspace, or opening a
 * workspace. A user pick in a list goes to a listener, which hands it to the controller. The
 * controller's property-change events then come back through propertyChange to an update method.
 * That method refills the lower lists and resets their selections through helpers that detach each
 * list's listener while they work, so a programmatic selection never starts the loop again. The
 * success button sends the current selection to EnvoyUtil according to the mode, and the dialog
 * closes only when that call reports success. Folders made with New Folder exist only locally,
 * marked by DummyId, until a save turns their breadcrumb names into a path.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.EnvoyException;
import com.fensaza.envoyintegration.EnvoyFile;
import com.fensaza.envoyintegration.EnvoyFolder;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.ListSelectionPanel;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.icons.envoy_app;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.gui.text.FJTextField;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.prefs.HomeEnv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog and property-change listener for the Envoy browser. Its behavior is chosen by
 * mDialogState, and the selections it shows are mirrored in the controller's FEBState model.
 */
public class FEB extends FJDialog implements PropertyChangeListener, ENML{

	private static final long serialVersionUID = 5107849930940722000L;
	/**
	 * Supplies the FEBState model, the frame to close and the workspace being added to, saved or
	 * opened.
	 */
	private FEBController mController;
	private JComboBox<EnvoyGroup>mGroups;
	private ListSelectionPanel<EnvoyProject> mProjects;
	private ListSelectionPanel<EnvoyStudy> mStudies;
	private ListSelectionPanel<EnvoyWorkflow> mWorkflows;
	/**
	 * Right-hand list, which also owns the breadcrumb widgets that record which folder the user
	 * has navigated into.
	 */
	private ListSelectionPanelForEnvoy<AbstractEnvoyObject> mFilesAndFolders;
	private ActionListener mGroupsListener;	
	private ListSelectionListener mProjectsListener;
	private ListSelectionListener mStudiesListener;
	private ListSelectionListener mWorkflowsListener;
	private ListSelectionListener mFilesAndFoldersListener;
	/**
	 * Fixed for the dialog's lifetime. It picks the title, the button labels, the layout of the
	 * control rows and what the success action does.
	 */
	private EnvoyDialogStatesEnum mDialogState;
	private FJTextField mFileNameField;
	private FJAction mNewFolderNameAction;
	private FJAction mSuccessAction;
	private FJAction mCancelAction;
	/**
	 * Breadcrumb panel taken from mFilesAndFolders. Its component count is used as "how deep into
	 * folders the user is".
	 */
	private FJPanel breadCrumbPanel;
	//BUttons 
	private FJButton cancelButton;
	private FJButton successButton;
	private FJButton addNewFolderButton;
	
	//Select FCS files in Case of File select Mode
	private boolean generalMultiSelect=false;
	private boolean isGeneralSearchable=false;
	//Labels
	private FJLabel fileCountLabel;
	/**
	 * Set to null in the constructor before buildGUI passes it to the files-and-folders panel.
	 */
	private Collection<String> operationsOfListSelectionPanel; 
	
	
	/**
	 * Size requested by the caller. buildGUI applies it first, because every width computed by
	 * getDesiredWidth is a fraction of the dialog's current width.
	 */
	private Dimension dialogInitialSize;
	
	
	//@current Colors of Selected Region in ListSelectionPanel Widgets.
	public static final Color dimmedHighlightPSWColor = Color.lightGray;
	public static final Color highlightPSWColor = ColorUtil.colorFromString("afcc22");	
	/**
	 * Built lazily by getComparator and then shared by every FEB instance.
	 */
	private static Comparator envoyObjectComparator = null;
	
	
	public FEB(FEBController controller, EnvoyDialogStatesEnum dialogState, Dimension size){
		
		// These fields must be set before buildGUI, which reads the mode, the controller, the
		// size, the label and the operations collection. createListeners must run afterwards,
		// because it attaches to components that buildGUI creates.
		fileCountLabel = new FJLabel("0");
		operationsOfListSelectionPanel =null;
		this.mController = controller;
		this.mDialogState = dialogState;
		dialogInitialSize=size;
		buildGUI();
		createListeners();
	}
	/**
	 * This will automatically select the objects in file explorer dialog when file explorer is opened
	 */
	public void makeDefaultSelections() {
		// The saved selections are read up front because groupUpdates resets the project, study,
		// workflow and file selections in the model to null. Reading them later would find nothing
		// left to restore.
		FEBState febState = mController.getModel();
		EnvoyGroup selGroup = febState.getSelectedGroup();
		EnvoyProject selProject = febState.getSelectedProject();
		EnvoyStudy selStudy = febState.getSelectedStudy();
		EnvoyWorkflow selWorkFlow = febState.getSelectedWorkflow();
		
		
		if(selGroup != null)
		{
			
			// The listener calls the controller, and groupUpdates is still called directly so the
			// lists are refilled before the lookups below.
			mGroups.setSelectedItem(selGroup);//this automatically calls the listener
			
			groupUpdates();
			if(selProject != null)
			{
				
				// The project is looked up by id inside the group, so the object restored is the
				// group's own instance rather than the one held in the model. Each deeper level is
				// restored only when its parent was found.
				EnvoyProject newSelectedProject = selGroup.getProjectWithId(selProject.getId());
				selectProject(newSelectedProject);
				projectUpdates();
				if(newSelectedProject != null && selStudy != null)
				{
					EnvoyStudy newSelectedStudy = newSelectedProject.getStudyWithId(selStudy.getId());
					selectStudy(newSelectedStudy);
					studyUpdates();
					if(newSelectedStudy != null && selWorkFlow != null)
					{
						EnvoyWorkflow newSelectedWorkflow = newSelectedStudy.getWorkflowWithId(selWorkFlow.getId());
						selectWorkflow(newSelectedWorkflow);
						workflowUpdates();
					}
				}
			}
			
		}
		
	}
	private void buildGUI(){
		// The minimum size is three quarters of the initial size. For example, 800x600 gives a
		// minimum of 600x450.
		setSize(dialogInitialSize);
		setMinimumSize(new Dimension((int)(dialogInitialSize.width*.75),(int)(dialogInitialSize.height*.75)));
		
		// Add mode always allows several files to be chosen. The other modes use
		// generalMultiSelect, which is false at this point.
		boolean isMultiMode = (mDialogState == EnvoyDialogStatesEnum.Add ?(true):(generalMultiSelect));
		
		createSuccessAction();
		createCancelAction();
		cancelButton = createButton("Cancel",  mCancelAction, ComponentsDimension);
		// createNameUsingMode returns the first string in Add mode, the second in Save mode and
		// the third for any other mode.
		String actionName = createNameUsingMode("Add","Save","Open");
		String dialogTitle = createNameUsingMode("Add Samples","Save Workspace","Open Workspace");
		successButton = createButton(actionName, 	   mSuccessAction,   ComponentsDimension);
		
		setTitle(dialogTitle);
		
		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		FEBState model = mController.getModel();
		
		List<EnvoyGroup> groups = model.getUserGroups();
		EnvoyGroup[] array = new EnvoyGroup[groups.size()];
		// Groups are sorted in place by case-insensitive name before being copied into the array,
		// so the combo box shows them alphabetically.
		Collections.sort(groups, getComparator());
		array = groups.toArray(array);
		
		mGroups = new JComboBox<>(array);
		
		//select a group, any group
		EnvoyGroup selectedGroup = model.getSelectedGroup();
		// Looks for the model's group in the sorted list and falls back to the first position when
		// there is no selected group or it is not in the list. The item at that index is then
		// handed to the controller.
		int selectedIndex = -1;
		if (selectedGroup != null)
		{
			selectedIndex = groups.indexOf(selectedGroup);
		}
		if (selectedIndex < 0)
		{
			selectedIndex = 0;
		}
		mController.selectGroup(mGroups.getItemAt(selectedIndex));
		
		selectedGroup = model.getSelectedGroup();
		
		// An empty group list still leaves selectedGroup null here, so each list below starts
		// empty.
		if (selectedGroup == null && array.length > 0)
		{
			//Unlikely, since above gets called
			selectedGroup = array[0];	
		}
		
		List<EnvoyProject> projects = selectedGroup == null ? new ArrayList<>() : selectedGroup.getProjects();
		List<EnvoyStudy> studies = selectedGroup == null ? new ArrayList<>() : selectedGroup.getStudies();
		List<EnvoyWorkflow> workflows = selectedGroup == null ? new ArrayList<>() : selectedGroup.getWorkflows();
		List<AbstractEnvoyObject> fof = selectedGroup == null ? new ArrayList<>() : selectedGroup.getAllFilesAndFolders();
		mProjects = new ListSelectionPanelForEnvoy<EnvoyProject>("Project", projects, mController);
		mStudies = new ListSelectionPanelForEnvoy<EnvoyStudy>("Study", studies, mController);
		mWorkflows = new ListSelectionPanelForEnvoy<EnvoyWorkflow>("Workflow", workflows, mController);
		// The last argument before the controller is !isGeneralSearchable, which is true because
		// the field is false.
		mFilesAndFolders = new ListSelectionPanelForEnvoy<AbstractEnvoyObject>("Files and Folders", getSortedFiles(fof), isMultiMode,operationsOfListSelectionPanel,!isGeneralSearchable,mController);
		
		breadCrumbPanel = mFilesAndFolders.getBreadCrumbPanel();
		
		Box groupBox = SwingUtil.hbox(mGroups);
		groupBox.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 0));
		Box leftTop = SwingUtil.hbox(mProjects);
		leftTop.setBorder(ALL_DIM_FIVE);
		Box leftMiddle = SwingUtil.hbox(mStudies);
		leftMiddle.setBorder(ALL_DIM_FIVE);
		Box leftBottom = SwingUtil.hbox(mWorkflows);
		leftBottom.setBorder(ALL_DIM_FIVE);
		Box rightBox = SwingUtil.hbox(mFilesAndFolders);
		rightBox.setBorder(TOP_ZERO_ALLDIM_FIVE);
		Box leftBox = SwingUtil.vbox(leftTop, leftMiddle, leftBottom);
		// getDesiredWidth scales the width already set by setSize. With a 1000-pixel dialog, the
		// 0.60 factor used for the breadcrumb gives 600 pixels.
		int desiredLeftWidth = getDesiredWidth(leftListWidthWeightRatio);
		SwingUtil.setPreferredWidth(desiredLeftWidth, leftBox);
		Box contentBox = SwingUtil.hbox(leftBox, rightBox);
		contentBox.setBorder(ALL_DIM_FIVE);
		
		SwingUtil.setPreferredWidth(desiredLeftWidth, groupBox);
		groupBox.setAlignmentX(LEFT_ALIGNMENT);
		
		SwingUtil.setPreferredWidth(getDesiredWidth(0.60f), breadCrumbPanel);
		SwingUtil.setHeight(ComponentsDimension.height, breadCrumbPanel);
		SwingUtil.setHeight(ComponentsDimension.height, mGroups);
		breadCrumbPanel.setAlignmentY(TOP_ALIGNMENT);
		groupBox.setAlignmentY(TOP_ALIGNMENT);
		breadCrumbPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		Box topArea = SwingUtil.hbox(groupBox,Box.createRigidArea(new Dimension(30, 30)), breadCrumbPanel);
		
		topArea.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 5));
		mainPanel.add(topArea);
		mainPanel.add(contentBox);
		
		// The control rows are built after the lists, because addControlBox needs successButton
		// and cancelButton, which were created above.
		mainPanel.add(addControlBox());
		mainPanel.setBorder(ALL_DIM_FIVE);
	}
	
	/**
	 * Quick method to get the desired width according to the total width of the
	 *  dialog and the multiplier provided.
	 * @param multiplier
	 * @return
	 */

	private int getDesiredWidth(float multiplier)
	{
		// Truncates toward zero. For example, a width of 999 with 0.6 gives 599.
		return (int)(getWidth() * multiplier);
	}
	//Enable/Disable the Given Component on the Screen.
	public void setComponentEnabled(Component component, boolean enable){
		component.setEnabled(enable);
	}
	
	//Convenience Method to see Which Dialog State we are in Return the appropriate String Object. 
	private String createNameUsingMode(String addModeName, String saveModeName, String openModeName){
		// Any mode other than Add or Save falls through to the Open string.
		return (mDialogState == EnvoyDialogStatesEnum.Add)?(addModeName):(mDialogState == EnvoyDialogStatesEnum.Save)?(saveModeName):(openModeName);
	}
	
	
	/**
	 * This will mainly create the Control Box as per the configuration  
	 * @return
	 */

	private Box addControlBox(){
		
		// Left cells take the same width as the list column and right cells 60% of the dialog,
		// each 10 pixels taller than a standard component.
		Dimension leftBoxesDim = new Dimension(getDesiredWidth(leftListWidthWeightRatio), ComponentsDimension.height +10);
		Dimension rightBoxesDim = new Dimension(getDesiredWidth(0.6f), ComponentsDimension.height +10);
		
		FJLabel fileNameLabel = new FJLabel(""); 
		FJLabel fcsFilesCountLabel = new FJLabel("");
		mFileNameField = new FJTextField();
		
		
		if(mDialogState.equals(EnvoyDialogStatesEnum.Add))
		{mFileNameField.setEditable(false);}
		mFileNameField.addKeyListener(new TextValidator());
		mFileNameField.addFocusListener(new TextValidator());
		SwingUtil.setPreferredWidth(rightBoxesDim.width-(ComponentsDimension.width+10), mFileNameField);
		if(mDialogState == EnvoyDialogStatesEnum.Save){
			// Save mode pre-fills the workspace's current name, so a project selection alone is
			// enough to enable Save.
			mFileNameField.setText(mController.getWorkspace().getName());
		}
		
		createFolderAction();
		Dimension newFolderBtnDim = new Dimension((int)(ComponentsDimension.width*1.5),ComponentsDimension.height );
		addNewFolderButton = createButton("New Folder",  mNewFolderNameAction,newFolderBtnDim);		
		
		Component spacingSquare = Box.createRigidArea(new Dimension(5,successButton.getHeight()));
		// Add and Save show the name field next to the success button, while Open shows only the
		// button. The bottom row holds the file count in Add mode, the New Folder button in Save
		// mode, and only Cancel in Open mode.
		Box middleRight =((mDialogState == EnvoyDialogStatesEnum.Add || mDialogState == EnvoyDialogStatesEnum.Save))?(SwingUtil.hbox(spacingSquare,mFileNameField,spacingSquare,successButton)):( SwingUtil.hbox(Box.createHorizontalGlue(),successButton));
		Box bottomRight = (mDialogState == EnvoyDialogStatesEnum.Add)?(SwingUtil.hbox(spacingSquare,fileCountLabel,Box.createHorizontalGlue(),cancelButton) ):((mDialogState == EnvoyDialogStatesEnum.Save)?(SwingUtil.hbox(addNewFolderButton,Box.createHorizontalGlue(),cancelButton)):(SwingUtil.hbox(Box.createHorizontalGlue(),cancelButton)));
		
		middleRight.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
		if(mDialogState == EnvoyDialogStatesEnum.Add || mDialogState == EnvoyDialogStatesEnum.Save){ fileNameLabel.setText("File Name: ");}
		if(mDialogState == EnvoyDialogStatesEnum.Add){ fcsFilesCountLabel.setText("FCS Files Selected: ");}
		fileNameLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		fcsFilesCountLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		Box middleLeft = SwingUtil.hbox(Box.createHorizontalGlue(), fileNameLabel);
		Box bottomLeft = SwingUtil.hbox(Box.createHorizontalGlue(), fcsFilesCountLabel);
		middleLeft.setPreferredSize(leftBoxesDim);
		middleRight.setPreferredSize(rightBoxesDim);
		bottomLeft.setPreferredSize(leftBoxesDim);
		bottomRight.setPreferredSize(rightBoxesDim);
		
		middleLeft.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		middleRight.setBorder(BorderFactory.createEmptyBorder(5, 13, 5, 0));
		bottomLeft.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		bottomRight.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 0));
		
		Box firstRow = SwingUtil.hbox(middleLeft, middleRight);
		Box secondRow = SwingUtil.hbox(bottomLeft, bottomRight);
		firstRow.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 7));
		secondRow.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 7));
		// Both buttons start disabled. The selection handlers enable them once a project, a file
		// or a valid name makes the action possible.
		addNewFolderButton.setEnabled(false);
		successButton.setEnabled(false);
		return SwingUtil.vbox(firstRow, secondRow);
	}

	/*
	 * Create Cancel Action [to Handle Cancel Events].
	 */
	
	private void createCancelAction(){
		mCancelAction = new FJAction() {
			
			private static final long serialVersionUID = 708948489811757123L;

			@Override
			public void doAction(ActionEvent argument) {
				// Closes the controller's frame and detaches the listener, without saving or
				// adding anything.
				mController.getFrame().dispose();
				mController.removePropertyChangeListener();
			}
		};
	}
	
	
	/*
	 * Create Success Action [to Handle Success Events].
	 */
	
	private void createSuccessAction(){
		mSuccessAction = new FJAction() {
			
			private static final long serialVersionUID = -2253750822632223334L;

			@Override
			public void doAction(ActionEvent argument) {
				boolean performed=false;
				// Only a true result closes the dialog. A failed or declined action, or an Open on
				// a folder, keeps the dialog up so the user can try again.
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
				default:
					// Every value that EnvoyDialogStatesEnum is used with here has its own case.
					// Reaching default raises an exception instead of closing the dialog.
					throw new NullPointerException("This Envoy dialog State doesn't exist and application is trying to use default state which is null");
				}
				if(performed){
					mController.getFrame().dispose();
					mController.removePropertyChangeListener();
				}
			}
		};
	}

	
	/**
	 * Add Selected Files when in "ADD" Mode.
	 * @return
	 */
	private boolean addFilesToWorkspace(){
		List<AbstractEnvoyObject> fcsFiles = new ArrayList<AbstractEnvoyObject>();
		List<EnvoyFile> fileList = new ArrayList<EnvoyFile>();
		// Each selected item is expanded through getFiles, so a selected folder contributes every
		// FCS file beneath it at any depth.
		for (AbstractEnvoyObject ao : mFilesAndFolders.getSelectedItems())
		{
			getFiles(ao, fcsFiles);
		}
		//now copy files from fcsFiles to fileList
		for(AbstractEnvoyObject envoyObj : fcsFiles)
		{
			// getFiles collects by the type string "file", so only entries that are really
			// EnvoyFile instances are passed on to Envoy.
			if(envoyObj instanceof EnvoyFile)
			{
				fileList.add((EnvoyFile)envoyObj);
			}
		}
		try {
			EnvoyUtil.getInstance().addSamplesFromEnvoy(mController.getWorkspace(),fileList);//Add Sample From Envoy
		} catch (EnvoyException e) {
			e.printStackTrace();
			// On failure the user is shown the message, and returning false keeps the dialog open.
			SDialogs.notify("The samples were not added from Envoy.\n" + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Save WorkSpace to the chosen Destination.
	 * @return
	 */
	private boolean saveWorkspace() 
	{
		String destinationId = "";
		StringBuffer path = new StringBuffer("");
		
		List<AbstractEnvoyObject> list = null;
			
		//first check to see if there is anything in workflow
		if ((!mWorkflows.getSelectedItems().isEmpty()) && mWorkflows.getSelectedItems().get(0)!= null)
		{	
			EnvoyWorkflow saveWf = mWorkflows.getSelectedItems().get(0);
			destinationId = saveWf.getId();
			list = saveWf.getAllFilesAndFolders();
		}
		else if ((!mStudies.getSelectedItems().isEmpty()) && mStudies.getSelectedItems().get(0) != null)
		{
			EnvoyStudy saveSt = mStudies.getSelectedItems().get(0);			
			destinationId = saveSt.getId();
			list = saveSt.getAllFilesAndFolders();
		}
		else if((!mProjects.getSelectedItems().isEmpty())&&mProjects.getSelectedItems().get(0) != null)
		{
			EnvoyProject saveProj = mProjects.getSelectedItems().get(0);
			destinationId = saveProj.getId();
			list = saveProj.getAllFilesAndFolders();
		}
		
		// Breadcrumbs refine the destination. Each crumb with a real id becomes the new
		// destination, while crumbs carrying DummyId are folders made locally and are joined into
		// a path. For example, crumbs Existing(id 7), NewA, NewB give destination 7 and the path
		// "NewA/NewB/".
		if (breadCrumbPanel.getComponentCount() > 0) 
		{
			Component[] all = mFilesAndFolders.getAllWidgets();
			for (int i = 0; i < all.length; i++) 
			{
				@SuppressWarnings("unchecked")
				LinkedLabel<AbstractEnvoyObject> crumb = (LinkedLabel<AbstractEnvoyObject>) all[i];
				
				if(!crumb.getLink().getId().equals(DummyId))
				{
					AbstractEnvoyObject newdestination = crumb.getLink();
					destinationId = newdestination.getId();
					list = newdestination.getAllFilesAndFolders();
				}
				else
				{
					path.append(crumb.getLink().getName());//just hope and pray that there isn't a "/" in the name of the folder
					path.append("/");
				}
			}
			// Drops the trailing separator, so "NewA/NewB/" becomes "NewA/NewB". An empty path is
			// left empty.
			if(path.toString().endsWith("/"))
			{
				//cut off last /
				path.deleteCharAt(path.lastIndexOf("/"));
			}
		}
		EnvoyGroup selectedGroup = (EnvoyGroup) mGroups.getSelectedItem();
			
		EnvoyProject destinationProject = mProjects.getSelectedItems().get(0);
		
		try 
		{
			String fileName = mFileNameField.getText();
				
			// Ensures the extension is present: "run1" becomes "run1.wsp", while "run1.wsp" stays
			// the same.
			if (!fileName.endsWith(".wsp"))
			{
				fileName += ".wsp";
			}

			boolean save = true;
			// The overwrite prompt runs only when the workspace has no Envoy plugin object and a
			// destination listing is known. The first child with the same name asks the user, and
			// declining returns false without saving.
			if (mController.getWorkspace().getFJEnvoyPlugin() == null && list != null)
			{
				for (AbstractEnvoyObject object : list)
				{
					if (fileName.equals(object.getName()))
					{
						if (SDialogs.confirm(new DictKey("Do you want to overwrite the existing workspace?\n" + fileName), false))
						{
							break;
						}
						save = false;
						break;
					}
				}
			}
				
			if (!save)
			{
				return false;
			}
				
			// Passes the group id, the selected project's taskspace id, the id of the deepest
			// existing destination, and the path of folders made locally beneath it.
			EnvoyUtil.getInstance().saveToEnvoy(
					mController.getWorkspace(), 
					fileName,
					path.toString(), 
					selectedGroup.getId(), 
					destinationProject.getTaskspaceId(), 
					destinationId);
		} catch (EnvoyException e) {
			e.printStackTrace();
			SDialogs.notify("The workspace was not saved to Envoy.\n" + e.getMessage());
			return false;
		}
		return true;
	}
	
	
	/**
	 * Create a New Folder to which the selected File/Folder will be saved.
	 */
	private void createFolderAction(){
		mNewFolderNameAction = new FJAction() {
			
			private static final long serialVersionUID = 9063145559621892104L;

			@Override
			public void doAction(ActionEvent argument) {
				// The name typed so far is captured when New Folder is pressed, and
				// configureNewFolderObject writes it back after the folder is added.
				final String fileName = mFileNameField.getText();
				final FJDialog newFolderDialog = new FJDialog(mController.getFrame(),new DictKey("Create New Folder"));
				newFolderDialog.setIconImage(IconUtil.resizableIconToImage(new envoy_app(), 16, 16));
				configureNewFolderDialog(newFolderDialog);
				FJLabel folderNameLabel = new FJLabel("Folder name: ");
				// The folder name field starts with the default text "myNewFolder".
				FJTextField folderNameField = new FJTextField("myNewFolder");
				
				FJAction createFolderAction = new FJAction() {
					
					private static final long serialVersionUID = 7407391900859938613L;

					@Override
					public void doAction(ActionEvent argument) {
						configureNewFolderObject(fileName, newFolderDialog, folderNameField);
					}
				};
				
				FJAction hideDialogAction = new FJAction() {
					
					private static final long serialVersionUID = -7730742961670786818L;

					@Override
					public void doAction(ActionEvent argument) {
						newFolderDialog.dispose();
					}
				};
				// The dialog is modal, so this call blocks until Save or Cancel disposes it.
				addComponentsToNewFolderDialog(newFolderDialog,folderNameLabel,folderNameField,createFolderAction,hideDialogAction);
			}
		};
	}
	 
	/**
	 * Open the workspace from the Chosen Destination.
	 * @return
	 */
	private boolean openWorkspace(){
		boolean isOpened = false;
		// The target is the model's selected file or folder, which the files-and-folders listener
		// keeps current.
		AbstractEnvoyObject selectedFile = mController.getModel().getSelectedFileOrFolder();
		if("folder".equals(selectedFile.getType())){
			// A folder is opened for browsing instead: its contents are listed and a breadcrumb is
			// added. isOpened stays false, so the dialog remains open.
			mFilesAndFolders.addFilesAndFolders(selectedFile);
			mFilesAndFolders.addWidget(new LinkedLabel<AbstractEnvoyObject>(selectedFile.getName(), selectedFile));
		}
		else if("file".equals(selectedFile.getType())){
			try {
				// Set before the call, so it stays true unless openWorkspaceFromEnvoy throws. Any
				// type other than "file" or "folder" also returns false.
				isOpened = true;
				EnvoyUtil.getInstance().openWorkspaceFromEnvoy((EnvoyFile)selectedFile);
			} catch ( EnvoyException  e) {
				e.printStackTrace();
				isOpened = false;
				SDialogs.notify("The workspace could not be opened from Envoy.\n" + e.getMessage());
			}
		}
		return isOpened;
	}
	

	/**
	 * Create a Button with the given properties.
	 * @param title of Button
	 * @param action  handler
	 * @param preferredSize of the Button.
	 * @return
	 */
	private FJButton createButton(String title, FJAction action, Dimension preferredSize){
		// The action supplies the behavior, and the title and sizes are applied afterwards.
		FJButton button = GuiFactory.makeButton(action);
		button.setText(title);
		GuiFactory.setSizes(button,preferredSize);
		return button;
	}

	public boolean isSelectingFCS(){
		// True only in Add mode, where the dialog picks FCS samples.
		return mDialogState.equals(EnvoyDialogStatesEnum.Add);
	}
	
	/**
	 * Resets the file-name display and the count to "0" before a new selection is evaluated. Typed
	 * names in Save mode are left alone.
	 */
	private void clearTextIfAdding(){
		if(mDialogState.equals(EnvoyDialogStatesEnum.Add))
		{
			mFileNameField.setText("");
			fileCountLabel.setText("0");
		}
	}
	
	/**
	 * Create Listeners for various controls. 
	 */
	private void createListeners(){
		mGroupsListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Ignores a null item, which leaves the controller and the breadcrumbs as they
				// are.
				EnvoyGroup group = (EnvoyGroup)mGroups.getSelectedItem();
				if (group != null)
				{
					mController.selectGroup(group);
					// Switching groups leaves any folder the user had navigated into, so the
					// breadcrumbs are cleared.
					mFilesAndFolders.removeAllWidgets();
					validate();
					repaint();
				}
			}
		};
		
		mGroups.addActionListener(mGroupsListener);
		
		mProjectsListener = new ListSelectionListener() 
		{
			
			@Override
			public void valueChanged(ListSelectionEvent argument) {
				
				// Intermediate events during a drag are skipped, so each completed selection
				// change is handled once.
				if (argument.getValueIsAdjusting())
				{
					return;
				}
				clearTextIfAdding();
				ArrayList<EnvoyProject> selectedItems = (ArrayList<EnvoyProject>) mProjects.getSelectedItems();
				
				// New Folder needs a project to act as the parent, so it follows whether a project
				// is selected.
				setComponentEnabled(addNewFolderButton,(!(selectedItems.isEmpty())));
				// This also runs outside Save mode. In Add mode clearTextIfAdding has just emptied
				// the name, and in Open mode the field is never filled, so success stays disabled
				// in both.
				validateSaveState();
				
				if (!selectedItems.isEmpty())
				{
					mController.selectProject(selectedItems.get(0));
					mFilesAndFolders.removeAllWidgets();
					validate();
					repaint();
				}
			}
		};
		
		mProjects.addSelectionListener(mProjectsListener);
		
		mStudiesListener = new ListSelectionListener() 
		{
			
			@Override
			public void valueChanged(ListSelectionEvent argument) {
				if (argument.getValueIsAdjusting())
				{
					return;
				}
				clearTextIfAdding();
				ArrayList<EnvoyStudy> selectedItems = (ArrayList<EnvoyStudy>) mStudies.getSelectedItems();
				if (!selectedItems.isEmpty())
				{
					mController.selectStudy(selectedItems.get(0));
				}

			}
		};
		
		mStudies.addSelectionListener(mStudiesListener);
		
		mWorkflowsListener = new ListSelectionListener() 
		{
			
			@Override
			public void valueChanged(ListSelectionEvent argument) {
				if (argument.getValueIsAdjusting())
				{
					return;
				}
				clearTextIfAdding();	
				ArrayList<EnvoyWorkflow> selectedItems = (ArrayList<EnvoyWorkflow>) mWorkflows.getSelectedItems();
				if (!selectedItems.isEmpty())
				{
					mController.selectWorkflow(selectedItems.get(0));
				}

			}
		};
		
		mWorkflows.addSelectionListener(mWorkflowsListener);
		
		mFilesAndFoldersListener = new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent argument) {
				
				if (argument.getValueIsAdjusting())
				{
					return;
				}
				clearTextIfAdding();
				ArrayList<AbstractEnvoyObject> selectedItems = (ArrayList<AbstractEnvoyObject>) mFilesAndFolders.getSelectedItems();
				if (selectedItems.isEmpty() == false)
				{
					// Hands the first selected item to the controller, then re-evaluates the
					// success button for the current mode.
					mController.selectFileOrFolder(mFilesAndFolders.getSelectedItems().get(0));
					decideValidityOfControls();
				}
				else
				{
					String fileName = mFileNameField.getText();
					
					// With nothing selected, Save mode still allows saving into the chosen
					// container when a name exists. Every other mode disables success.
					boolean enable = false;
					if(mDialogState.equals(EnvoyDialogStatesEnum.Save))
					{
						enable = !(fileName.isEmpty());	
					}
					setComponentEnabled(successButton,enable);
				}
				
			}
		};
		
		mFilesAndFolders.addSelectionListener(mFilesAndFoldersListener);
	}
	/**Listens for selection changes of a group, project, study, workflow, or file and folder.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Event names must match exactly, including the lowercase "s" in "Folderselected". Any
		// other property name is ignored.
		switch (evt.getPropertyName())
		{
		case "GroupSelected":
			groupUpdates();
			break;
		case "ProjectSelected":
			projectUpdates();
			break;
		case "StudySelected":
			studyUpdates();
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
	 * The raw comparator orders by lowercase name, so "alpha" sorts before "Beta". Arguments that
	 * are not AbstractEnvoyObject compare as the empty string and sort first.
	 */
	private static Comparator getComparator()
	{
		if (envoyObjectComparator == null)
		{
			envoyObjectComparator = new Comparator()
			{	
				@Override
				public int compare(Object arg0, Object arg1) 
				{
					String name1 = "";
					String name2 = "";
					if (arg0 instanceof AbstractEnvoyObject)
					{
						name1 = ((AbstractEnvoyObject)arg0).getName().toLowerCase();
					}
					if (arg1 instanceof AbstractEnvoyObject)
					{
						name2 = ((AbstractEnvoyObject)arg1).getName().toLowerCase();
					}
					
					return name1.compareTo(name2);
				}
			};
		}
		
		return envoyObjectComparator;
	}
	
	/**
	 * Sort the file and folder names by name in the case insensitive manner(aA bB cC...)
	 * @param fof List of Files and Folders.
	 * @return Sorted List of Files and Folders.
	 */
	public static List<AbstractEnvoyObject> getSortedFiles(List<AbstractEnvoyObject> fof){
		// Sorts the given list in place and returns that same list, so the caller's list is
		// reordered too.
		Collections.sort(fof, getComparator());
		return fof;
	}
	
	
	/**
	 * All updates pertaining to the selection in Groups.
	 */
	private void groupUpdates()
	{
		// A null group leaves every list unchanged.
		EnvoyGroup group = mController.getModel().getSelectedGroup();
		
		if (group != null)
		{
			// The group shows all of its projects, studies and workflows at once, each list sorted
			// by case-insensitive name in place.
			List<EnvoyProject> p = group.getProjects();
			Collections.sort(p, getComparator());
			mProjects.setItems(p);
			List<EnvoyStudy> s = group.getStudies();
			Collections.sort(s, getComparator());
			mStudies.setItems(s);
			List<EnvoyWorkflow> w = group.getWorkflows();
			Collections.sort(w, getComparator());
			mWorkflows.setItems(w);
			mFilesAndFolders.setItems(getSortedFiles(group.getAllFilesAndFolders()));
			mFilesAndFolders.removeAllWidgets();
			
			// A new group invalidates any earlier pick, so success is disabled and every lower
			// selection is cleared in both the widgets and the model.
			setComponentEnabled(successButton, false);
			
			selectProject(null);
			selectStudy(null);
			selectWorkflow(null);
			selectFileOrFolder(null);
		}
	}

	/**
	 * All updates pertaining to the selection in Projects
	 */
	public void projectUpdates()
	{
		EnvoyProject project = mController.getModel().getSelectedProject();
		if (project == null)
		{
			return;
		}
		
		// A selected project narrows the study, workflow and file lists to its own children.
		List<EnvoyStudy> s = project.getStudies();
		Collections.sort(s, getComparator());
		mStudies.setItems(s);
	
		List<EnvoyWorkflow> w = project.getWorkflows();
		Collections.sort(w, getComparator());
		mWorkflows.setItems(w);		
		
		mFilesAndFolders.setItems(getSortedFiles(project.getAllFilesAndFolders()));
		// In Save mode, choosing a project alone can enable Save when a name is present, and it
		// always enables New Folder.
		if(mDialogState == EnvoyDialogStatesEnum.Save && project != null)
		{
			validateSaveState();
			setComponentEnabled(addNewFolderButton, project != null);
		}
		mFilesAndFolders.removeAllWidgets();
		
		// The project itself stays selected, and only the levels below it are cleared.
		selectStudy(null);
		selectWorkflow(null);
		selectFileOrFolder(null);
	}
	
	/**
	 * All updates pertaining to the selection in Studies
	 */
	public void studyUpdates()
	{
		EnvoyStudy study = mController.getModel().getSelectedStudy();
		
		if (study == null)
		{
			return;
		}
		
		List<EnvoyWorkflow> w = study.getWorkflows();
		Collections.sort(w, getComparator());
		mWorkflows.setItems(w);		
		mFilesAndFolders.setItems(getSortedFiles(study.getAllFilesAndFolders()));
		mFilesAndFolders.removeAllWidgets();
		//need to select the parent - project
		
		selectProject((EnvoyProject) study.getParent());
		selectStudy(study);
		selectWorkflow(null);
		selectFileOrFolder(null);
	}
	
	/**
	 * All updates pertaining to the selection in Workflows
	 */	
	public void workflowUpdates()
	{
		EnvoyWorkflow workflow = mController.getModel().getSelectedWorkflow();
		
		if (workflow == null)
		{
			return;
		}
		
		mFilesAndFolders.setItems(getSortedFiles(workflow.getAllFilesAndFolders()));
		mFilesAndFolders.removeAllWidgets();
		
		// Only the parent study is reselected here. The project list keeps whatever selection it
		// already has.
		selectStudy((EnvoyStudy)workflow.getParent());
		selectWorkflow(workflow);
		selectFileOrFolder(null);
	}
	/** All updates pertaining to the selection in File Explorer
	 * 
	 */
	public void fileAndFolderUpdates()
	{
		AbstractEnvoyObject ao = mController.getModel().getSelectedFileOrFolder();
		
		if (ao == null)
		{
			return;
		}
		
		//need to select everything above this - project, study
		AbstractEnvoyObject parent = ao.getParent();
		
		// Reselects the ancestors shown in the left lists, based on the parent's type. For a file
		// in a workflow, the grandparent is the study and its parent is the project. For a file
		// inside a folder the left lists are left untouched.
		switch (parent.getType())
		{
		case "project":
			selectProject((EnvoyProject) parent);
			selectStudy(null);
			selectWorkflow(null);
			break;
		case "study":
			selectProject(parent == null ? null : (EnvoyProject) parent.getParent());
			selectStudy((EnvoyStudy)parent);
			selectWorkflow(null);
			break;
		case "workflow":
			AbstractEnvoyObject grandparent = parent == null ? null : parent.getParent();
			selectProject(grandparent == null ? null : (EnvoyProject)grandparent.getParent());
			selectStudy((EnvoyStudy)grandparent);
			selectWorkflow((EnvoyWorkflow)parent);
			break;
		case "folder":
			break;
		default:
			break;
		}
		
		selectFileOrFolder(ao);
	}
	
	
	//@methods to set the list selection panels selected items and removes the listeners during so that listener is not again called. 
	private void selectProject(EnvoyProject p)
	{
		// The listener is detached while the selection is set programmatically, so the change is
		// not sent back to the controller and does not start another round of updates.
		mProjects.removeSelectionListener(mProjectsListener);
		mProjects.setSelectedItem(p);
		mProjects.addSelectionListener(mProjectsListener);
		if(p != null && mDialogState == EnvoyDialogStatesEnum.Save){
			validateSaveState();
		}
		
		// Writes the choice straight into the model, passing false as the second argument.
		mController.getModel().setSelectedProject(p, false);
	}
	private void selectStudy(EnvoyStudy s)
	{
		mStudies.removeSelectionListener(mStudiesListener);
		mStudies.setSelectedItem(s);
		mStudies.addSelectionListener(mStudiesListener);
		mController.getModel().setSelectedStudy(s, false);
	}
	private void selectWorkflow(EnvoyWorkflow w)
	{
		mWorkflows.removeSelectionListener(mWorkflowsListener);
		mWorkflows.setSelectedItem(w);
		mWorkflows.addSelectionListener(mWorkflowsListener);
		mController.getModel().setSelectedWorkflow(w, false);
	}
	private void selectFileOrFolder(AbstractEnvoyObject ao)
	{
		mFilesAndFolders.removeSelectionListener(mFilesAndFoldersListener);
		mFilesAndFolders.setSelectedItem(ao);
		mFilesAndFolders.addSelectionListener(mFilesAndFoldersListener);
		// A real pick re-evaluates success for the mode. Clearing disables it, except in Save
		// mode, where the name and project still decide.
		if(ao != null){decideValidityOfControls();}
		else if(mDialogState != EnvoyDialogStatesEnum.Save){setComponentEnabled(successButton, false);}
		mController.getModel().setSelectedFileOrFolder(ao, false);
	}
	
	/**
	 * Set the Selected File names and their count when a folder or file gets selected.
	 * @return number of selected FCS files
	 */
	private int setAddModeSelectedFilesAndCount(){
			StringBuffer sb = new StringBuffer();
			List<AbstractEnvoyObject> files = new ArrayList<AbstractEnvoyObject>();
			for (AbstractEnvoyObject ao : mFilesAndFolders.getSelectedItems())
			{
				// Collects every FCS file under each selected item, as addFilesToWorkspace will.
				getFiles(ao, files);
			}
			
			for (AbstractEnvoyObject f : files)
			{
				sb.append(f.getName());
				sb.append(", ");
			}
			
			if (sb.length() > 0)
			{
				// Removes the comma of the final ", " separator. "a.fcs, b.fcs, " becomes "a.fcs,
				// b.fcs " and, after trim, "a.fcs, b.fcs".
				sb.deleteCharAt(sb.length()-2);
			}
			
			mFileNameField.setText(sb.toString().trim());
			// The count comes from the collected list. A folder selected together with a file
			// inside it counts that file twice.
			int numFiles = files.size();
			fileCountLabel.setText(numFiles+"");
			return numFiles;
	}
	
	/**
	 * Obtain the Selected Files in the Case when files and folders are explored.
	 * @param parent Selected Folder or File
	 * @param fileList lists of File.
	 */
	
	private void getFiles(AbstractEnvoyObject parent, List<AbstractEnvoyObject>fileList)
	{
		// Walks depth-first. Files are kept only when isFcsFile accepts their name, folders are
		// descended into, and any other type contributes nothing.
		if("file".equals(parent.getType()))
		{
			if(isFcsFile(parent.getName())){
			fileList.add(parent);}
		}
		else if("folder".equals(parent.getType()))
		{				
			for(AbstractEnvoyObject ao : parent.getAllFilesAndFolders())
			{
				getFiles(ao, fileList);
			}
		}
	}
	
	
	/**
	 * Create JSONObject for the Folder when Creating a New Folder in File Explorer.
	 * @param folderNameField
	 * @return JSONObject
	 */
	private JSONObject createJSONObject(FJTextField folderNameField){
		JSONObject jO = new JSONObject();
		try {
			jO.put("createdBy","EnvoyPlugin");
			jO.put("createdAt","At the time Of Saving a workspace");
			jO.put("name", folderNameField.getText());
			jO.put("description", "");
			// DummyId marks this folder as existing only locally. saveWorkspace relies on that to
			// turn it into a path segment instead of a destination id.
			jO.put("id", DummyId);
			jO.put("type", "folder");
			jO.put("childIds", new JSONArray());
			jO.put("version",1);
		} catch (JSONException e) {
			// A JSONException is printed, and the object is returned with whatever keys were
			// already put.
			e.printStackTrace();
		}
		return jO;
	}
	
	
	/**
	 * Configure the New File Explorer Dialog.
	 * @param d FJDialog
	 */
	private void configureNewFolderDialog(FJDialog d){
		Point p = WindowManager.getShoulderLocation(mController.getWorkspace().getFrame());
		// Places the dialog relative to the workspace frame's shoulder location. With a controller
		// frame of 800x600 and a shoulder at (100,50), it lands at (300,250).
		d.setLocation(p.x+mController.getFrame().getWidth()/4,p.y+ mController.getFrame().getHeight()/3);
		d.setModal(true);
		
		int xChange=0;
		int yChange=0;
		if(HomeEnv.isMac())
		{
			xChange=120;
			yChange=30;
		}
		d.setSize((mController.getFrame().getWidth()/2)-xChange, ((int)(mController.getFrame().getHeight()/3.5)-yChange));
	}
	
	/**
	 * Configure the New Folder Element in the various data Structures.
	 * @param fileName Worspace to be created
	 * @param newFolderDialog New Folder Dialog
	 * @param folderNameField User Defined Folder Name
	 */
	private void configureNewFolderObject(String fileName,FJDialog newFolderDialog, FJTextField folderNameField){
		JSONObject jsonObj = createJSONObject(folderNameField);
		// Requires a project to be selected, which is why New Folder stays disabled until one is.
		EnvoyFolder folder = new EnvoyFolder(jsonObj, ((EnvoyGroup)mGroups.getSelectedItem()).getId(), mProjects.getSelectedItems().get(0).getId());
		// The parent is the selected project when no breadcrumb exists. Otherwise it is the link
		// of the last breadcrumb, the deepest folder the user has entered.
		AbstractEnvoyObject parent = (breadCrumbPanel.getComponentCount() == 0)?(mProjects.getSelectedItems().get(0)):(AbstractEnvoyObject)((LinkedLabel<?>) mFilesAndFolders.getAllWidgets()[breadCrumbPanel.getComponentCount()-1]).getLink();
		folder.setParent(parent);
		folder.setName(folderNameField.getText());
		// Adding a breadcrumb moves the view into the new folder, so a following save treats it as
		// part of the path.
		mFilesAndFolders.addWidget(new LinkedLabel<AbstractEnvoyObject>(folder.getName(), folder));
		mFilesAndFolders.addFilesAndFolders(folder);
		parent.addChild(folder);
		newFolderDialog.dispose();
		// Puts back the name captured when New Folder was pressed.
		mFileNameField.setText(fileName);
	}

	private void addComponentsToNewFolderDialog(FJDialog newFolderDialog, FJLabel folderNameLabel, FJTextField folderNameField, FJAction createFolderAction, FJAction hideDialogAction){
		SwingUtil.setPreferredHeight(ComponentsDimension.height, folderNameField);
		FJButton folderCreateButton = createButton("Save",  createFolderAction, ComponentsDimension);
		FJButton folderCancelButton = createButton("Cancel",  hideDialogAction, ComponentsDimension);
		
		JPanel mainPanel = (JPanel) newFolderDialog.getContentPane();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		Box top = SwingUtil.vbox(SwingUtil.hbox(folderNameLabel, folderNameField), Box.createVerticalGlue());
		Box folderCreateRow = SwingUtil.hbox(Box.createHorizontalGlue(), folderCreateButton);
		Box folderCancelRow = SwingUtil.hbox(Box.createHorizontalGlue(), folderCancelButton);
		top.setBorder(ALL_DIM_TEN);
		folderCreateRow.setBorder(ALL_DIM_TWO);
		folderCancelRow.setBorder(ALL_DIM_TWO);
		
		SwingUtil.setSizes(new Dimension(80, 30), folderNameLabel);
		SwingUtil.setSizes(new Dimension(300, 30), folderNameField);
		
		mainPanel.add(top);
		mainPanel.add(folderCreateRow);
		mainPanel.add(folderCancelRow);
		mainPanel.setBorder(TOP_TEN_ALLDIM_ZERO);
		// pack sizes the dialog to its contents just before it is shown.
		newFolderDialog.pack();
		newFolderDialog.setResizable(false);
		newFolderDialog.setVisible(true);
	}

	//decide the validity of Controls.
	private void decideValidityOfControls(){
			if(mDialogState == EnvoyDialogStatesEnum.Add){
				clearTextIfAdding();
				int numOfFilesSelected = setAddModeSelectedFilesAndCount();
				// In Add mode success is enabled only when at least one FCS file lies under the
				// selection.
				setComponentEnabled(successButton,(numOfFilesSelected>0));
			}
			else if(mDialogState == EnvoyDialogStatesEnum.Open){
				if(mFilesAndFolders.getSelectedItems().isEmpty() == false){
					String name = mFilesAndFolders.getSelectedItems().get(0).getName();
					// Open mode accepts only names ending in ".wsp", and the check is
					// case-sensitive, so "a.WSP" stays disabled. An empty selection leaves the
					// button as it was.
					setComponentEnabled(successButton, (name.endsWith(".wsp")));
				}
			}
			else if(mDialogState == EnvoyDialogStatesEnum.Save){
				validateSaveState();
			}
	}
	
	/**
	 * Validate the Controls when in "SAVE" Mode.
	 */
	private void validateSaveState(){
		boolean isFileNamePresent = (!(mFileNameField.getText().isEmpty()));
		boolean isProjectSelected = (!(mProjects.getSelectedItems().isEmpty()));
		// Both conditions are needed. A name with no project, or a project with an empty name,
		// disables Save.
		boolean enable = (isFileNamePresent)&&(isProjectSelected);	
		setComponentEnabled(successButton, enable);
	}
	
	/**
	 * Convenience Method to get if the Given File is a FCS File.
	 * @param name File Name
	 * @return true if File Is FCS File.
	 */
	public static boolean isFcsFile(String name)
	{
		// The extension check ignores case, so "A.FCS" and "b.lmd" both match.
		String[] mustEnd = new String[]{".fcs", ".lmd"};

		for (String end : mustEnd)
		{
			if (name.toLowerCase().endsWith(end))
			{
				return true;
			}
		}
		
		int lastDotIndex = name.lastIndexOf(".");
		// A numeric extension also counts. "tube.001" parses as 1 and returns true, while
		// "data.txt" or "name." fail to parse. A name whose only dot is its first character, such
		// as ".123", is not checked this way.
		if (lastDotIndex > 0)
		{
			String toCheck = name.substring(lastDotIndex + 1, name.length());
			try
			{
				Integer.parseInt(toCheck);
				return true;
			}
			catch (NumberFormatException e)
			{
				// extension is not numeric
			}
		}
		return false;
	}
}
