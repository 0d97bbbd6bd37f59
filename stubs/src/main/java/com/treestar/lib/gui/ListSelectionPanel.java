// Stand-in for the FensaZa host's com.treestar.lib.gui.ListSelectionPanel: a titled list of items with an optional search field.
package com.treestar.lib.gui;

import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.text.FJTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Shows the items in a one-column table, each row its item's toString(). Typing in the search field shows only the rows
 * whose text contains it and runs the search actions.
 */
public class ListSelectionPanel<T> extends FJPanel {
	private static final long serialVersionUID = 1L;

	/** The table of the items; its model is always the panel's FJTableModel. */
	public class ItemTable extends JTable {
		private static final long serialVersionUID = 1L;

		ItemTable(FJTableModel<T> model) {
			super(model);
		}

		@SuppressWarnings("unchecked")
		@Override
		public FJTableModel<T> getModel() {
			return (FJTableModel<T>) super.getModel();
		}

		/** The item of the first selected row, or null. */
		public Object getSelectedItem() {
			int row = getSelectedRow();
			return row < 0 ? null : getModel().get(row);
		}
	}

	protected FJLabel mName;
	protected ItemTable mItems;
	protected TableColumn col;
	protected FJTextField mSearchField;
	protected List<Action> mSearchActions;

	/**
	 * extras: names of further columns; none of the callers pass any, so the list has its one column.
	 */
	public ListSelectionPanel(String label, Collection<T> items, boolean multiSelect, Collection<String> extras, boolean showSearch) {
		super(new BorderLayout());
		mName = new FJLabel(label);
		mItems = new ItemTable(new FJTableModel<T>());
		mItems.setTableHeader(null);
		mItems.setFillsViewportHeight(true);
		mItems.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		col = mItems.getColumnModel().getColumn(0);
		configureSearch(showSearch);
		mSearchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				search();
			}

			public void removeUpdate(DocumentEvent e) {
				search();
			}

			public void changedUpdate(DocumentEvent e) {
				search();
			}
		});
		Box top = Box.createVerticalBox();
		mName.setAlignmentX(LEFT_ALIGNMENT);
		mSearchField.setAlignmentX(LEFT_ALIGNMENT);
		top.add(mName);
		top.add(mSearchField);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(mItems), BorderLayout.CENTER);
		if (items != null) {
			setItems(items);
		}
	}

	/** Makes the search field (shown when showSearch) and the empty list of search actions. */
	protected void configureSearch(boolean showSearch) {
		mSearchField = new FJTextField();
		mSearchField.setVisible(showSearch);
		mSearchActions = new ArrayList<>();
	}

	private void search() {
		String text = mSearchField.getText();
		mItems.getModel().setFilter(text);
		for (Action action : mSearchActions) {
			action.actionPerformed(new ActionEvent(mSearchField, ActionEvent.ACTION_PERFORMED, text));
		}
	}

	/** The items of the selected rows, in row order. */
	public List<T> getSelectedItems() {
		ArrayList<T> selected = new ArrayList<>();
		for (int row : mItems.getSelectedRows()) {
			selected.add(mItems.getModel().get(row));
		}
		return selected;
	}

	/** Replaces the items; the selection is cleared. */
	public void setItems(Collection<T> items) {
		FJTableModel<T> model = mItems.getModel();
		model.clear();
		for (T item : items) {
			model.add(item);
		}
	}

	/**
	 * Selects the item's row alone, or leaves the selection as it is when the row is already
	 * among it; null, or an item not shown, clears the selection.
	 */
	public void setSelectedItem(T item) {
		int row = item == null ? -1 : mItems.getModel().indexOf(item);
		if (row < 0) {
			mItems.clearSelection();
		} else if (!mItems.isRowSelected(row)) {
			mItems.setRowSelectionInterval(row, row);
			mItems.scrollRectToVisible(mItems.getCellRect(row, 0, true));
		}
	}

	public void addSelectionListener(ListSelectionListener l) {
		mItems.getSelectionModel().addListSelectionListener(l);
	}

	public void removeSelectionListener(ListSelectionListener l) {
		mItems.getSelectionModel().removeListSelectionListener(l);
	}
}
