/*
 * Contract for anything that paints itself onto a supplied Graphics2D.
 */
package de.qualenor.rd;

import java.awt.Graphics2D;

public interface ImageOverlay {
	
	public void renderImageOverlay(Graphics2D graphics);

}
