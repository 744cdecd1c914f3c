/*
 * Lists stored directories in a read-only table of index, name and last change time. The model
 * reads straight from the current list. setDirList therefore only swaps the list and tells the
 * table to redraw, then selects the first row as the constructor does.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.DirStats;

import java.text.DateFormat;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Table to display stored folders
 */
public class DirTable extends CustomTable {

	private static String[] names = new String [] {"#", "Name", "Last Change"};

	/**
	 * Preferred pixel widths for the three columns, in the order of names.
	 */
	private static int[] widths = new int [] {25, 625, 150};

	/**
	 * Medium date with short time in the default locale.
	 */
	private static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	private List<DirStats> dirList;

	private Model model;

	/**
	 * Expose the underlying data model to the UI
	 */
	private class Model extends DefaultTableModel {

		public Model() {
			// dirList must already be set, because this call reads its size; the DirTable
			// constructor assigns it before creating the model.
			super(dirList.size(), names.length);
		}

		@Override
		public String getColumnName(int column) {
			return names[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			DirStats stats = dirList.get(row);

			switch (column) {
			case 1:
				return stats.dirname;
			case 2:
				return df.format(stats.lastChange);
			case 0:
			default:
				// The index column shows the zero-based row number, so the first directory shows
				// 0.
				return row;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public int getRowCount() {
			// Reads the live list size, so the row count follows setDirList.
			return dirList.size();
		}
	}

	public DirTable(List<DirStats> files) {
		this.dirList = files;

		model = new Model();
		setModel(model);

		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn column = getColumnModel().getColumn(i);
			column.setPreferredWidth(widths[i]);
		}

		selectFirstRow();
	}

	public void setDirList(List<DirStats> dirList) {
		this.dirList = dirList;
		model.fireTableDataChanged();
		selectFirstRow();
	}

	/**
	 * Make first line in list selected if there is one
	 */
	protected void selectFirstRow() {
		if (dirList.size() > 0) {
			setSelectedRow(0);
		}
	}


	/**
	 * Get selected directory name
	 *
	 * @return Selected directory name
	 */
	public String getSelectedDir() {
		// An empty list gives null; otherwise the currently selected row is read.
		if (dirList.size() == 0) {
			return null;
		}
		return dirList.get(getSelectedRow()).dirname;
	}

	@Override
	protected CellStyle getCellStyle(int row, int column) {
		/* fade the index column */
		if (column == 0) {
			return CellStyle.FADED;
		}
		return CellStyle.NORMAL;
	}

}
