/*
 * Extends the library list selection panel into a browser over Envoy objects. With the
 * folder-browser constructors, double-clicking a folder row refills the list with that folder's
 * sorted children and appends a breadcrumb label. Clicking a crumb lists the children of its
 * object's parent and removes that crumb and every crumb after it. The PSW constructors instead
 * install a PSW renderer and a press listener that asks the frame for project or workflow updates.
 * The dialogState handed to some constructors is passed to FEB.getSortedFiles whenever children
 * are listed.
 */
package com.fensaza.envoyintegration.browser;

import com.fensaza.envoyintegration.AbstractEnvoyObject;
import com.fensaza.envoyintegration.EnvoyDialogStatesEnum;
import com.fensaza.envoyintegration.EnvoyProject;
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
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

public class ListSelectionPanelForEnvoy<T> extends ListSelectionPanel<T> {

	private static final long serialVersionUID = -5589464874157019823L;

	/**
	 * Only the constructor taking attributes and a controller creates this panel. The PSW
	 * constructors leave it null, so addWidget, removeAllWidgets and getAllWidgets need the
	 * folder-browser constructors.
	 */
	private BreadCrumbs breadCrumbPanel;
	private FEBController controller;
	/**
	 * Stays null unless a constructor with a dialogState argument is used. Only addFilesAndFolders
	 * reads it.
	 */
	private EnvoyDialogStatesEnum dialogState;

	public FJPanel getBreadCrumbPanel() {
		return breadCrumbPanel;
	}
	
	public void addWidget(LinkedLabel<T> widget) 
	{
		breadCrumbPanel.addWidget(widget);
	}
	
	public void removeAllWidgets()
	{
		breadCrumbPanel.removeAllWidgets();
	}
	
	public Component[] getAllWidgets()
	{
		return breadCrumbPanel.getAllWidgets();
	}

	public ListSelectionPanelForEnvoy(String label, Collection<T> list,
			boolean searchAllLevels, Collection<String> attributes,
			boolean indicateSortOrder) {
		super(label, list, searchAllLevels, attributes, indicateSortOrder);

		// mName and mItems come from the base class. The label keeps its font face but is set to
		// plain at listLabelfontSize points.
		mName.setFont(new Font(mName.getFont().getName(), Font.PLAIN,
				listLabelfontSize));
		mItems.setShowHorizontalLines(false);

	}

	public ListSelectionPanelForEnvoy(String label, Collection<T> list,
			boolean searchAllLevels, Collection<String> attributes,
			boolean indicateSortOrder, FEBController controller) {
		this(label, list, searchAllLevels, attributes, indicateSortOrder);
		this.controller = controller;

		initListeners();
		col.setCellRenderer(new IconCellRenderer(controller));

		// Crumbs use "/" as divider, placed after each label's text, so a folder named "data"
		// shows as "data/".
		breadCrumbPanel = new BreadCrumbs("/", DividerPositionEnum.Right);
	}

	public ListSelectionPanelForEnvoy(String label, Collection<T> list,
			boolean searchAllLevels, Collection<String> attributes,
			boolean indicateSortOrder, FEBController controller, EnvoyDialogStatesEnum dialogState) {
		this(label, list, searchAllLevels, attributes, indicateSortOrder, controller);
		this.dialogState = dialogState;
	}

	public ListSelectionPanelForEnvoy(String label, Collection<T> list,
			FEBController controller) {
		// Uses the base constructor with no search over all levels, no attributes and no sort
		// indicator. It then wires the project/workflow listener instead of the folder listener.
		this(label, list, false, null, false);
		this.controller = controller;

		initPSWListeners();
		col.setCellRenderer(new PSWCellRenderer(controller));

	}

	public ListSelectionPanelForEnvoy(String label, Collection<T> list,
			FEBController controller, EnvoyDialogStatesEnum dialogState) {
		this(label, list, controller);
		this.dialogState = dialogState;
	}
	
	// execute update for Project/Workflow
	private void initPSWListeners() {
		mItems.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// Acts on every press, not only double-clicks. Updates run only when the model
				// already has a selected file or folder. Selected objects that are neither a
				// project nor a workflow are ignored.
				Object obj = mItems.getSelectedItem();
				if (obj != null) {
					AbstractEnvoyObject selected = (AbstractEnvoyObject) obj;
					if (selected instanceof EnvoyProject && controller.getModel().getSelectedFileOrFolder() != null) {
						controller.getFrame().projectUpdates();
					} else if (selected instanceof EnvoyWorkflow &&  controller.getModel().getSelectedFileOrFolder() != null) {
						controller.getFrame().workflowUpdates();
					}
				}
			
			}
		});

	}
	 
	public static final int DOUBLE_CLICK = 2;
	public static final int listLabelfontSize = 12;

	private void initListeners() {
		mItems.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// On the second press of a double-click getClickCount is 2; a third quick press
				// gives 3 and is ignored.
				if (e.getClickCount() == DOUBLE_CLICK) {
					Object obj = mItems.getSelectedItem();
					if (obj != null) {
						AbstractEnvoyObject selected = (AbstractEnvoyObject) obj;

						// pick up double click on folder only
						if (selected.getType().equals("folder")) {

							// The list is refilled with the folder's children first. Then a crumb
							// linked to the folder itself is appended, and the crumb panel and
							// frame are laid out again.
							addFilesAndFolders(selected);

							breadCrumbPanel.addWidget(new LinkedLabel<T>(selected
									.getName(), (T) selected));
							breadCrumbPanel.invalidate();
							breadCrumbPanel.repaint();
							controller.getFrame().validate();
							controller.getFrame().repaint();
						}
					}
				}
			}
		});

	}
	
	
	/**
	 * Clears the model, then adds the children one by one in the order FEB.getSortedFiles returns
	 * them. The cast to T is unchecked because of erasure, so a wrong element type only shows up
	 * where the items are later used.
	 */
	public void addFilesAndFolders(AbstractEnvoyObject parent) {
		List<?> children = FEB.getSortedFiles(parent.getFilesAndFolders(), dialogState);
		mItems.getModel().clear();

		Iterator<?> iter = children.iterator();
		while (iter.hasNext()) {
			mItems.getModel().add((T) iter.next());
		}

	}

	public static enum DividerPositionEnum {
		Left, Right
	};

	public class BreadCrumbs extends FJPanel implements MouseListener {
		private static final long serialVersionUID = 1L;
		private String divider = "->";
		private LinkedLabel<T> lastLabel = null;
		private String oneSpaceString = " ";
		private DividerPositionEnum dividerPosition;

		public BreadCrumbs(String divider, DividerPositionEnum pos) {
			this.divider = divider;
			this.dividerPosition = pos;
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		}

		/**
		 * Every crumb gets the hand cursor and this panel as its mouse listener. The new widget
		 * becomes lastLabel and gets its divider and index before it is added to the panel.
		 */
		public void addWidget(LinkedLabel<T> widget) {
			activateLabel(widget);

			if (lastLabel != null) {
				activateLabel(lastLabel);
			}

			lastLabel = widget;
			configureCurrentLabel(lastLabel); // configure after activating the
												// last label

			this.add(lastLabel);
			this.invalidate();
			this.repaint();
			controller.getFrame().validate();
			controller.getFrame().repaint();

		}

		private void configureCurrentLabel(LinkedLabel<T> widget) {
	
			widget.setText(dividerPosition == DividerPositionEnum.Left ? 
					divider + widget.getText(): widget.getText() + divider);
			
			widget.setFont(new Font(widget.getFont().getName(), Font.PLAIN,
					listLabelfontSize));

			// The count is taken before the add, so the first crumb gets index 0, the second 1,
			// and so on. mouseClicked relies on this matching the crumb's position.
			widget.setIndex(this.getComponentCount());
		}

		private void activateLabel(LinkedLabel<T> widget) {
			widget.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			widget.addMouseListener(this);
		}
		
		public void removeAllWidgets()
		{
			for(int i = this.getComponentCount() - 1; i >= 0; i--)
			{
				this.remove(i);
			}
			this.invalidate();
			this.repaint();
			controller.getFrame().validate();
			controller.getFrame().repaint();
		}
		
		public Component[] getAllWidgets()
		{
			return this.getComponents();
		}

		/**
		 * The list shows the children of the crumb object's parent, or of the object itself when
		 * it has no parent. Then the clicked crumb and every crumb after it are removed.
		 */
		public void mouseClicked(MouseEvent e) {
			@SuppressWarnings("unchecked")
			LinkedLabel<T> source = (LinkedLabel<T>) e.getSource();
			if (source.getLink() instanceof AbstractEnvoyObject) {
				AbstractEnvoyObject object = (AbstractEnvoyObject) source
						.getLink();
				AbstractEnvoyObject parent = object.getParent();
				object = parent == null ? object : parent;
				addFilesAndFolders(object);
			}

			// Example: with crumbs at indexes 0, 1 and 2, a click on crumb 1 removes index 2 in
			// this loop. It then removes crumb 1, leaving only crumb 0.
			for (int i = this.getComponentCount() - 1; i > source.getIndex(); i--) {
				this.remove(i);
			}
			this.remove(source);
			this.invalidate();
			this.repaint();
			controller.getFrame().validate();
			controller.getFrame().repaint();
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Hovering colours a crumb blue, and leaving restores black. The casts hold because
		 * activateLabel registers this listener only on LinkedLabels.
		 */
		public void mouseEntered(MouseEvent e) {
			((LinkedLabel<T>) e.getSource()).setForeground(Color.blue);
		}

		public void mouseExited(MouseEvent e) {
			((LinkedLabel<T>) e.getSource()).setForeground(Color.black);
		}

	};

	/**
	 * Replaces the base search field. On macOS a text field is given the "search" variant client
	 * property; elsewhere an EnvoySearchField with a 16x16 find icon is used. The field is visible
	 * only when indicateSortOrder is true, and the list of search actions starts empty.
	 */
	protected void configureSearch(boolean indicateSortOrder) {
		if (HomeEnv.isMac()) {
			this.mSearchField = new FJTextField();
			mSearchField.putClientProperty("JTextField.variant", "search");
		} else {
			final ImageIcon icon = new ImageIcon(IconUtil.resizableIconToImage(new edit_find(), 16, 16));

			this.mSearchField = new EnvoySearchField(icon);
		}
		this.mSearchField.setVisible(indicateSortOrder);

		mSearchActions = new ArrayList<>();
	}

}
