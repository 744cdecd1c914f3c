package de.qualenor.rd.utils;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Simple panel for tracking and displaying status information.
 * <p>
 * The statuses are visualized as matrix of labels and their status strings.
 */
public class StatusPanel extends JPanel {

    private static final int MARGIN = 10;

    private Map<String, JLabel> values; // the referenced labels and values (if present)

    private PanelBuilder builder;

    private NumberFormat numberFormat = new DecimalFormat("0.##");

    private Color valueColor, labelColor;

    public StatusPanel() {

        setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));

        // Columns are label, related gap, value.
        ColumnSpec[] cols = new ColumnSpec[] { FormFactory.PREF_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC, FormFactory.PREF_COLSPEC };

        // Starts with no rows; addStatusComponent appends them one status at a time.
        RowSpec[] rows = new RowSpec[] {};

        FormLayout layout = new FormLayout(cols, rows);

        builder = new PanelBuilder(layout, this);

        this.values = new HashMap<String, JLabel>();

        this.valueColor = Color.BLACK;
        this.labelColor = Color.GRAY;

    }

    /**
     * Adds a new status label and value pair. If the status name was added previously, its value
     * is updated.
     */
    public void addStatus(String name, Object value) {
        setStatus(name, value);
    }

    /**
     * Sets the value for the specified status.
     */
    public void setStatus(String name, Object value) {

        JLabel v = values.get(name);

        if (v == null) {

            // Insert a new pair of status and value labels
            v = createValue();
            // Keyed by name, so setting the same name again reuses its value label instead of
            // adding a row.
            values.put(name, v);

            JLabel l = createLabel(name);

            addStatusComponent(l, v);

        }

        // Numbers go through the format, e.g. "0.##" turns 3.14159 into "3.14"; if formatting
        // throws, toString is used.
        if (getNumberFormat() != null && (value instanceof Number)) {

            try {
                v.setText(getNumberFormat().format(value));
            }
            catch (Exception e) {
                v.setText(value.toString());
            }

        }
        else if (value != null) {
            // A null value leaves the previous text unchanged.
            v.setText(value.toString());
        }

        repaint();

    }

    // Inserting a single status component
    private void addStatusComponent(JLabel label, JComponent value) {

        // Each status takes one content row plus one gap row; afterwards the builder sits at
        // column 1 of the next free row.
        builder.appendRow(RowSpec.decode("bottom:pref"));
        builder.add(label); // placed at position (1,row)
        builder.nextColumn(2); // jump one over, to (3, row)
        builder.add(value);
        builder.nextLine(); // to (1, row+1)
        builder.appendRelatedComponentsGapRow();
        builder.nextLine();

    }

    private JLabel createValue() {

        JLabel v = new JLabel();
        v.setFont(v.getFont().deriveFont(Font.PLAIN, 12));
        // The color is read when the label is made, so later setValueColor calls don't change
        // existing labels.
        v.setForeground(valueColor);

        return v;

    }

    private JLabel createLabel(String label) {

        JLabel l;

        l = new JLabel(label);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 10));
        l.setForeground(labelColor);
        l.setHorizontalAlignment(SwingConstants.RIGHT);
        l.setVerticalAlignment(SwingConstants.BOTTOM);

        return l;

    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * Set the color of the value labels. Only affects future additions.
     */
    public void setValueColor(Color valueColor) {
        this.valueColor = valueColor;
    }

    /**
     * Set the color of the description/name labels. Only affects future additions.
     */
    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
    }

}
