package de.qualenor.rd.utils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel that paints no background of its own: what lies below shows
 * through, and mouse events reach it where no child of the panel takes them.
 */
public class SeeThroughPanel extends JPanel {

    public SeeThroughPanel() {
        setOpaque(false);
    }

    /** Wraps the component inside the border on a see-through panel. */
    public static SeeThroughPanel wrap(Component c, Border border) {
        SeeThroughPanel panel = new SeeThroughPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(border);
        panel.add(c, BorderLayout.CENTER);
        return panel;
    }

}
