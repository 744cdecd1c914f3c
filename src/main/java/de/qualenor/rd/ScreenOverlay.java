/*
 * Lets a component draw onto the screen graphics context it is given.
 */
package de.qualenor.rd;

import java.awt.Graphics2D;

public interface ScreenOverlay
{
    public void renderScreenOverlay(Graphics2D g);
}
