package de.qualenor.rd;

import java.awt.Graphics2D;

/**
 * Interface definition for classes that can draw
 * info over GUI elements
 */
public interface InfoProvider {
    /**
     * Paints this provider's overlay onto the given graphics, over whatever the target has already
     * drawn.
     */
    void drawInfo(Graphics2D graphics);
}
