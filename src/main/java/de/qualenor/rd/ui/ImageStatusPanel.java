/*
 * Shows the mouse position in image pixels and the current zoom of an InfoPanel in a status bar. A
 * motion listener on the panel supplies X and Y, and the zoom entry is refreshed each time this
 * bar paints.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.utils.StatusPanel;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;

/**
 * A StatusPanel that shows the mouse cursor position
 * and zoom level of the currently displayed InfoPanel.
 */
public class ImageStatusPanel extends StatusPanel {
    private final NumberFormat nf = NumberFormat.getInstance();
    private InfoPanel imagePanel;

    public ImageStatusPanel(final InfoPanel ip) {
        imagePanel = ip;
        imagePanel.addMouseMotionListener(new MouseMotionAdapter() {
            private void update(MouseEvent e) {
                // Dividing by the panel scale maps screen pixels back to image pixels: at scale
                // 0.5, a mouse x of 120 shows X as 240.
                setStatus("X", (int) (e.getX() / imagePanel.getScale()));
                setStatus("Y", (int) (e.getY() / imagePanel.getScale()));
                repaint();
            }

            public void mouseMoved(MouseEvent e) {
                update(e);
            }

            public void mouseDragged(MouseEvent e) {
                update(e);
            }
        });
        setStatus("X", "0");
        setStatus("Y", "0");
        setStatus("Zoom", "0");
    }

    public void paintComponent(Graphics g) {
        // Recomputed on every paint so it follows rescaling; a scale of 1.5 shows "150%" in the
        // default locale's number format.
        setStatus("Zoom", nf.format(imagePanel.getScale() * 100) + "%");
        super.paintComponent(g);
    }
}
