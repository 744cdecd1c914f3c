/*
 * Overlay that draws one fixed image with its top-left corner at the origin of whatever graphics
 * it is given.
 */
package de.qualenor.rd;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageImageOverlay implements ImageOverlay {

	private BufferedImage image;
	
	public ImageImageOverlay(BufferedImage image) {
		this.image = image;
	}

	@Override
	public void renderImageOverlay(Graphics2D graphics) {
		graphics.drawImage(image, 0, 0, null);
	}
	

}
