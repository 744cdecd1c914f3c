package de.qualenor.rd.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLayeredPane;

/**
 * Additional features not available via the standard JLayeredPane:
 * <ul>
 * <li>Sensible default for the layered pane
 * <li>The pane automatically adjusts the size of its children to enclose the complete pane.
 * </ul>
 */
public class LayeredPane extends JLayeredPane {

    private Dimension oldSize;
    private Insets oldInsets;

    public LayeredPane() {
        setOpaque(false);
    }

    /** Adjust size of all children to fit the pane. */
    protected void adjustChildren() {

        // Children are resized only when size or insets differ from the last ones applied; null
        // after reset forces a pass.
        boolean sizeUnchanged = oldSize != null && oldSize.equals(getSize());
        boolean insetsUnchanged = oldInsets != null && oldInsets.equals(getInsets());

        if (sizeUnchanged && insetsUnchanged) {
            return;
        }

        oldSize = getSize();
        oldInsets = getInsets();

        for (Component c : getComponents()) {
            // Every child covers the whole inner area, e.g. a 400x300 pane with 10px insets puts
            // each child at (10,10) with size 380x280.
            c.setBounds(oldInsets.left, oldInsets.top, oldSize.width - oldInsets.left
                    - oldInsets.right, oldSize.height - oldInsets.top - oldInsets.bottom);
            c.validate();
        }

    }

    @Override
    public void paint(Graphics g) {
        // Runs before painting so children are sized before they draw.
        adjustChildren();
        super.paint(g);
    }

    /** Allow children to be adjusted after a changed in size, position, insets or whatsoever. */
    public void reset() {
        oldSize = null;
        oldInsets = null;
    }

    /** {@inheritDoc} */
    @Override
    public Component add(Component comp) {
        // Forces a resize pass on the next paint, so a new child gets sized even when the pane
        // size is unchanged.
        reset();
        return super.add(comp);
    }

    /** {@inheritDoc} */
    @Override
    public void add(Component comp, Object constraints) {
        reset();
        super.add(comp, constraints);
    }

    /** {@inheritDoc} */
    @Override
    public void remove(Component comp) {
        reset();
        super.remove(comp);
    }

    /** {@inheritDoc} */
    @Override
    public void removeAll() {
        reset();
        super.removeAll();
    }

}
