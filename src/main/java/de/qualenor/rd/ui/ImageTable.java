/*
 * Lists the analysed input images in a read-only table showing index, short name, group count,
 * root count and DPI, read live from a shared list of ImageStats. Selecting a row tells
 * PostProcessGUI which image to show. updateRow writes new analysis counts into the list entry and
 * repaints.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageStats;
import de.qualenor.rd.LabelScanner;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.utils.MathUtil;

import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Table that shows the result of the analysis
 * for every set user input image.
 * It allows to select an image for viewing.
 */
public class ImageTable extends CustomTable {
    private static String[] names = { "#", "Name", "G", "R", "DPI" };
    private static int[] widths = { 20, 100, 20, 20, 28 };
    private List<ImageStats> imageList;
    private PostProcessGUI postProcessGUI;

    private class Model extends DefaultTableModel {
        public Model() {
            // Sized from the outer imageList, so the constructor must assign that list before it
            // creates this model.
            super(imageList.size(), names.length);
        }

        public String getColumnName(int column) {
            return names[column];
        }

        public Object getValueAt(int row, int column) {
            ImageStats stats = imageList.get(row);
            switch (column) {
            case 1:
                return stats.getShortFilename();
            case 2:
                return stats.groupNum;
            case 3:
                return stats.rootNum;
            case 4:
                // The "#" pattern prints the DPI with no fractional digits.
                return new DecimalFormat("#").format(MathUtil.scaleToDpi(stats.scale));
            default:
                return row;
            }
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public int getRowCount() {
            // Reads the list size on each call, so the row count follows the list rather than the
            // count fixed at construction.
            return imageList.size();
        }
    }

    public ImageTable(List<ImageStats> files, PostProcessGUI ppGUI) {
        this.imageList = files;
        this.postProcessGUI = ppGUI;
        setModel(new Model());
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev) {
                // Skips intermediate events during a drag selection; only the final row is passed
                // on, which is -1 when the selection is cleared.
                if (ev.getValueIsAdjusting()) {
                    return;
                }
                postProcessGUI.updateImage(getSelectedRow());
            }
        });
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setFocusable(false);
        // widths is indexed by column, so it needs one entry for each entry in names.
        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            column.setPreferredWidth(widths[i]);
        }
    }

    protected CellStyle getCellStyle(int row, int column) {
        ImageStats s = imageList.get(row);
        if (column == 0) {
            return CellStyle.FADED;
        } else if (column == 2 && !s.labelled) {
            return CellStyle.HIGHLIGHTED;
        }
        return CellStyle.NORMAL;
    }

    /**
     * Updates the given row with the analysis results.
     *
     */
    public void updateRow(int row, ImageResult result) {
        ImageStats stats = imageList.get(row);
        stats.groupNum = result.groups.size();
        stats.rootNum = result.getAllRoots().size();
        // Stays true unless some group's label is null, empty or the scanner's NOT_FOUND marker;
        // an image with no groups counts as labelled.
        stats.labelled = true;
        for (RootGroup g : result.groups) {
            if (g.label == null || g.label.isEmpty() || g.label.equals(LabelScanner.NOT_FOUND)) {
                stats.labelled = false;
                break;
            }
        }
        repaint();
    }
}
