/*
 * Shows Envoy objects in a selectable list, and its constructor decides how the list reacts to the
 * mouse. The six-argument constructor adds a double-click listener that fills the list with a
 * folder's children through addFilesAndFolders and appends a linked label to the BreadCrumbs
 * panel. Clicking one of those labels reloads the list from the linked folder's parent and trims
 * the trail back. The three-argument constructor instead calls the controller's frame update
 * methods on mouse press, under the same selection conditions PSWCellRenderer uses to dim a
 * selected row.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyStudy;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.ListSelectionPanel;
import com.treestar.lib.gui.icons.edit_find;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.text.FJTextField;
import com.treestar.lib.prefs.HomeEnv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

public class ListSelectionPanelForEnvoy<T> extends ListSelectionPanel<T> {

	private static final long serialVersionUID = -5589464874157019823L;
	/**
	 * Created only by the six-argument constructor and null with the others, so the breadcrumb
	 * delegates below work only on panels built that way.
	 */
	private BreadCrumbs breadCrumbPanel;
	private FEBController controller;
	/**
	 * Compared with MouseEvent.getClickCount, so the folder listener acts on the second press of a
	 * double click.
	 */
	public static final int DOUBLE_CLICK = 2;
	/**
	 * Point size for the list's name label and for every breadcrumb label.
	 */
	public static final int listLabelfontSize = 12;


	// PUBLIC ///////////////////////////////////////////////////////////////////////////
	public FJPanel getBreadCrumbPanel() {
        return breadCrumbPanel;
    }

	public void addWidget(LinkedLabel<T> component) {
		breadCrumbPanel.addWidget(component);
	}

	public void removeAllWidgets() {
		breadCrumbPanel.removeAllWidgets();
	}

	public Component[] getAllWidgets() {
		return breadCrumbPanel.getAllWidgets();
	}


	/**
	 * Base constructor: sets a plain 12-point font on the name label and hides the row separator
	 * lines, but installs no controller, listener or renderer.
	 */
	public ListSelectionPanelForEnvoy(String sInstruction, Collection<T> vItems, boolean bMultiple, Collection<String> vExtras, boolean bShowSearch) {
		super(sInstruction, vItems, bMultiple, vExtras, bShowSearch);
		mName.setFont(new Font(mName.getFont().getName(), Font.PLAIN, listLabelfontSize));
		mItems.setShowHorizontalLines(false);

	}

	public ListSelectionPanelForEnvoy(String title, Collection<T> vItems, boolean bMultiple, Collection<String> vExtras,
			boolean bShowSearch, FEBController controller) {
		this(title, vItems, bMultiple, vExtras, bShowSearch);
		this.controller = controller;
		// The listener reads breadCrumbPanel only when a click arrives, so creating the panel
		// after registering the listener is enough.
		initListeners();
		col.setCellRenderer(new IconCellRenderer(controller));
		breadCrumbPanel = new BreadCrumbs("/",DividerPositionEnum.Right);
	}

	public ListSelectionPanelForEnvoy(String instruction, Collection<T> items, FEBController controller) {
		// Single selection, no extra columns and no search field; the breadcrumb panel is not
		// created on this path.
		this(instruction, items, false, null, false);
		this.controller = controller;
		initPSWListeners();
		col.setCellRenderer(new PSWCellRenderer(controller));
	}

	private void initPSWListeners() {
		// Acts on every press of the selected row, not only on double clicks.
		mItems.addMouseListener(new MouseAdapter() {
			 @Override
             public void mousePressed(MouseEvent e) {
                 Object it = ListSelectionPanelForEnvoy.this.mItems.getSelectedItem();
                 if (it != null) {
                     AbstractEnvoyObject obj = (AbstractEnvoyObject)it;
                     // Each branch fires only when something below the pressed level is already
                     // chosen in the model: a project with a study or file selected, a study with
                     // a workflow or file selected, or a workflow with a file selected.
                     if (obj instanceof EnvoyProject
                    		 && (controller.getModel().getSelectedStudy() != null || controller.getModel().getSelectedFileOrFolder() != null)) {
                		 controller.getFrame().projectUpdates();
                	} else if (obj instanceof EnvoyStudy
                			&& (controller.getModel().getSelectedWorkflow() != null || controller.getModel().getSelectedFileOrFolder() != null)) {
                		controller.getFrame().studyUpdates();
                	} else if (obj instanceof EnvoyWorkflow && controller.getModel().getSelectedFileOrFolder() != null) {
                		controller.getFrame().workflowUpdates();
                	}

                 }
             }
		});
	}

	private void initListeners() {
		mItems.addMouseListener(new MouseAdapter() {
			 @Override
			public void mousePressed(MouseEvent e) {
				 if (e.getClickCount() == DOUBLE_CLICK) {
					 Object it = ListSelectionPanelForEnvoy.this.mItems.getSelectedItem();
					 // Only rows whose getType is "folder" are opened, so double-clicking any
					 // other object does nothing.
					 if (it != null && ((AbstractEnvoyObject)it).getType().equals("folder")) {
						 AbstractEnvoyObject obj = (AbstractEnvoyObject)it;
						 addFilesAndFolders(obj);
						 // The label links to the opened folder, and BreadCrumbs.mouseClicked
						 // later uses that link to go back to the folder's parent.
						 breadCrumbPanel.addWidget(new LinkedLabel<T>(obj.getName(), obj));
						 breadCrumbPanel.invalidate();
						 breadCrumbPanel.repaint();
						 controller.getFrame().validate();
						 controller.getFrame().repaint();
					 }
				 }
			}
		});
	}

	/**
	 * Clears the model before adding the sorted children, so an object without children leaves an
	 * empty list; the unchecked cast comes from treating the sorted result as List<T>.
	 */
	@SuppressWarnings("unchecked")
	public void addFilesAndFolders(AbstractEnvoyObject obj) {
		List<T> file_objs = FEB.getSortedFiles(obj.getAllFilesAndFolders());
		mItems.getModel().clear();
		for (T file_obj: file_objs) {
			mItems.getModel().add(file_obj);
		}
	}

	/**
	 * On macOS a plain FJTextField gets the "search" variant client property; elsewhere an
	 * EnvoySearchField with a 16x16 find icon is used. The field is created even when hidden, and
	 * mSearchActions starts empty.
	 */
	protected void configureSearch(boolean bShowSearch) {
		if (HomeEnv.isMac()) { // native mac search field look
			mSearchField = new FJTextField();
			mSearchField.putClientProperty("JTextField.variant", "search");
		} else {
			ImageIcon icon = new ImageIcon(IconUtil.resizableIconToImage(new edit_find(), 16, 16));
			mSearchField = new EnvoySearchField(icon);
		}
		mSearchField.setVisible(bShowSearch);
		mSearchActions = new ArrayList<>();
	}

////INNER CLASS ///////////////////////////////////////////////////////////////////////////


	/*
	 * Panel of clickable breadcrumb labels
	 */
	public class BreadCrumbs extends FJPanel implements MouseListener {
		private static final long serialVersionUID = 1L;
		private String divider = "->";
		/**
		 * Current end of the trail; addWidget activates it again when a newer label arrives.
		 */
		private LinkedLabel<T> lastLabel = null;
		private String oneSpaceString = " ";
		private DividerPositionEnum dividerPosition;

		public BreadCrumbs(String divider, DividerPositionEnum dividerPosition) {
			this.divider = divider;
			this.dividerPosition = dividerPosition; // where should the divider appear, right after the current label or right before
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		}

		/**
		 * configureCurrentLabel runs before add, so the index it stores matches the position the
		 * label then takes in the panel.
		 */
		public void addWidget(LinkedLabel<T> widget) {
			activateLabel(widget);
			if (lastLabel != null) { // activate the previous label
				activateLabel(lastLabel);
			}
			lastLabel = widget;
			configureCurrentLabel(widget);
			this.add(widget); //add the new label
			invalidate();
			repaint();
			controller.getFrame().validate();
			controller.getFrame().repaint();
		}

		private void configureCurrentLabel(LinkedLabel<T> currentLabel) { //style the current label like we want
			String configuredText;
			if (dividerPosition == DividerPositionEnum.Left) { // format of text -> /cow
				configuredText = divider + currentLabel.getText();
			} else { //cow/
				configuredText = currentLabel.getText() + divider;
			}
			currentLabel.setText(configuredText);
			currentLabel.setFont(new Font(currentLabel.getFont().getName(), Font.PLAIN, listLabelfontSize));
			// The count is read before the label is added, so with labels at 0 and 1 the new one
			// gets index 2, its own position.
			currentLabel.setIndex(getComponentCount()); //set the label's index for easy removal
		}

		private void activateLabel(LinkedLabel<T> currentLabel) { //change the cursor, add mouse listener
			currentLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			currentLabel.addMouseListener(this);
		}

		public void removeAllWidgets() {
			// Removing from the last index down keeps each remaining index valid during the loop.
			for (int i = getComponentCount() - 1; i >= 0; i--) {
				remove(i);
			}
			invalidate();
			repaint();
			controller.getFrame().validate();
			controller.getFrame().repaint();
		}

		public Component[] getAllWidgets() {
			return this.getComponents();
		}


		@SuppressWarnings("unchecked")
		@Override
		public void mouseClicked(MouseEvent e) {
			// add the files and folders to the list depending on what label was clicked
			LinkedLabel<T> label = (LinkedLabel<T>)e.getSource();
			if (label.getLink() instanceof AbstractEnvoyObject) {
				AbstractEnvoyObject ll_file_or_folder = (AbstractEnvoyObject)label.getLink();
				AbstractEnvoyObject parent = ll_file_or_folder.getParent();
				// Going to the parent shows the listing that held the clicked folder; a folder
				// without a parent is listed itself.
				if (parent != null) {
					ll_file_or_folder = parent;
				}
				addFilesAndFolders(ll_file_or_folder);
			}
			// Labels are removed only from the end or all at once, so each stored index still
			// equals the label's position. With labels 0, 1 and 2 and a click on 1, this loop
			// removes 2 and the next line removes 1, leaving only 0.
			for (int i = getComponentCount() - 1;  i > label.getIndex() ; i--) { //removes the end of the panel
				remove(i);
			}
			// The clicked label goes too, so opening that folder again from the list appends a
			// fresh label for it.
			remove(label);
			invalidate();
			repaint();
			controller.getFrame().validate();
			controller.getFrame().repaint();
		}


		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent e) {
			LinkedLabel<T> label = (LinkedLabel<T>)e.getSource();
			// Hovering turns a crumb blue and leaving turns it back to black, marking crumbs as
			// links.
			label.setForeground(Color.blue);

		}

		@Override
		public void mouseExited(MouseEvent e) {
			LinkedLabel<T> label = (LinkedLabel<T>)e.getSource();
			label.setForeground(Color.black);

		}
	}


	/**
	 * Chooses whether configureCurrentLabel puts the divider before the label text (Left) or after
	 * it (Right).
	 */
	public static enum DividerPositionEnum {
		Left,
		Right;
	}
}
