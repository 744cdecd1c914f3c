/*
 * A single-selection table with font, border and colors from Style, whose subclasses can fade or
 * highlight cells per row and column by overriding getCellStyle. Its size never grows past the
 * preferred size.
 */
package de.qualenor.rd.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTable extends JTable {

	public enum CellStyle {
		FADED,
		HIGHLIGHTED,
		NORMAL
	}

	private final class ColoringCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The renderer component is reused for every cell, so warning backgrounds and faded
			// text left from an earlier cell are cleared before this cell's style is applied; the
			// checks compare Style constants by reference.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			c.setFont(Style.TABLE_FONT);
			((JComponent) c).setBorder(Style.TABLE_CELLBORDER);
			if (c.getBackground() == Style.TABLE_WARN_BG || c.getBackground() == Style.TABLE_WARN_BG_SELECTED) {
				c.setBackground(null);
			}
			if (c.getForeground() == Style.TABLE_FADED_FG) {
				c.setForeground(Style.TABLE_FG);
			}

			CellStyle style = getCellStyle(row, column);
			if (style == CellStyle.FADED) {
				c.setForeground(Style.TABLE_FADED_FG);
			} else if (style == CellStyle.HIGHLIGHTED) {
				// Highlighted cells use a separate background when selected, so the selection
				// stays visible.
				if (isSelected) {
					c.setBackground(Style.TABLE_WARN_BG_SELECTED);
				} else {
					c.setBackground(Style.TABLE_WARN_BG);
				}
			}

			return c;
		}
	}

	public CustomTable() {
		setGridColor(Style.TABLE_GRID_COLOR);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDefaultRenderer(Object.class, new ColoringCellRenderer());
	}

	protected CellStyle getCellStyle(int row, int column) {
		return CellStyle.NORMAL;
	}

	public void setSelectedRow(int index) {
		// Selection is only set when the index differs from the current selection.
		if (getSelectedRow() != index) {
			setRowSelectionInterval(index, index);
		}
	}

	@Override
	public Dimension getMaximumSize() {
		// Reporting the preferred size as maximum and as viewport size keeps layouts and scroll
		// panes from stretching the table beyond its rows and columns.
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

}
