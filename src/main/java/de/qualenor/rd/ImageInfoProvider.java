/*
 * Draws the held image onto the given graphics with its top-left corner at the origin, unscaled
 * and with no image observer.
 */
package de.qualenor.rd;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageInfoProvider implements InfoProvider {
    private BufferedImage image;

    public ImageInfoProvider(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void drawInfo(Graphics2D graphics) {
        graphics.drawImage(image, 0, 0, null);
    }
}
