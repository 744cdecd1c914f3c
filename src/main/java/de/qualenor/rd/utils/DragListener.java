package de.qualenor.rd.utils;

import de.qualenor.rd.ui.Style;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Simple mouse listener that may be used within a JScrollPane to make a panel oversized panel
 * draggable by the mouse.
 */
public class DragListener extends MouseAdapter {

    // The viewport to be scrolled
    private JViewport viewport;

    // Location of the mouse at the start of the drag
    private Point mousePos;

    // Location of the viewport at the start of the drag
    private Point scrollPos;

    /**
     * Setup the listener. After it's added to the scroll pane component using {@link #applyTo},
     * simply dragging a mouse button in the component will scroll accordingly.
     */
    public DragListener(JScrollPane scroll) {
        this.viewport = scroll.getViewport();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Both start positions are taken on press, so each drag event is measured against them
        // instead of adding up small steps.
        scrollPos = viewport.getViewPosition();
        mousePos = e.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {

        // Expects a preceding mousePressed; until one happens mousePos is null.
        int x = e.getX() - mousePos.x;
        int y = e.getY() - mousePos.y;

        int maxX = viewport.getPreferredSize().width - viewport.getWidth();
        int maxY = viewport.getPreferredSize().height - viewport.getHeight();

        // Subtracting moves the view opposite to the mouse, as if grabbing the content, and the
        // constraint keeps it inside the view's extent.
        int newX = MathUtil.constrain(scrollPos.x - x, 0, maxX);
        int newY = MathUtil.constrain(scrollPos.y - y, 0, maxY);

        viewport.setViewPosition(new Point(newX, newY));

    }

    /**
     * Applies a new drag listener to the scroll pane.
     */
    public static void applyTo(JScrollPane scroll) {

        DragListener l = new DragListener(scroll);

        // Both are needed: presses reach MouseListener, drags reach only MouseMotionListener.
        scroll.addMouseListener(l);
        scroll.addMouseMotionListener(l);

        scroll.setCursor(Style.DRAG_CURSOR);

    }

}
