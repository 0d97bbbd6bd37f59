// Stand-in for the FensaZa host's com.treestar.lib.gui.FJTableModel: a one-column table model of objects, rows showing toString().
package com.treestar.lib.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FJTableModel<T> extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final List<T> mAll = new ArrayList<>();
	private final List<T> mRows = new ArrayList<>();
	private String mFilter = "";

	/** The object shown in the row. */
	public T get(int row) {
		return mRows.get(row);
	}

	public void clear() {
		mAll.clear();
		mRows.clear();
		fireTableDataChanged();
	}

	/** Adds the object; it is shown when it passes the filter. */
	public void add(T item) {
		mAll.add(item);
		if (passes(item)) {
			mRows.add(item);
			fireTableRowsInserted(mRows.size() - 1, mRows.size() - 1);
		}
	}

	/** Shows only the objects whose text contains filter, ignoring case ("" shows all). */
	void setFilter(String filter) {
		mFilter = filter == null ? "" : filter.trim().toLowerCase();
		mRows.clear();
		for (T item : mAll) {
			if (passes(item)) {
				mRows.add(item);
			}
		}
		fireTableDataChanged();
	}

	int indexOf(T item) {
		return mRows.indexOf(item);
	}

	private boolean passes(T item) {
		return mFilter.isEmpty() || String.valueOf(item).toLowerCase().contains(mFilter);
	}

	@Override
	public int getRowCount() {
		return mRows.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return mRows.get(row);
	}
}
