/*
 * Composes overlays onto images. Each overlay paints through its own copy of the graphics, so a
 * color, transform or clip it sets cannot leak into the next. createInfo draws a background and
 * then the overlays into an info image, reusing the given one when sizes match and otherwise
 * swapping it for a pooled RGB image.
 */
package de.qualenor.rd;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class InfoHelper {

	public static void renderImageOverlays(BufferedImage target, ImageOverlay... overlays) {
		Graphics2D g = target.createGraphics();
		renderImageOverlays(g, Arrays.asList(overlays));
		g.dispose();
	}

	public static void renderImageOverlays(Graphics2D g, List<ImageOverlay> overlays) {
		
		for (ImageOverlay p : overlays) {
			Graphics2D gr = (Graphics2D)g.create();
			p.renderImageOverlay(gr);
			gr.dispose();
		}
	}
	
	public static BufferedImage createInfo(BufferedImage bg, ImageOverlay... overlays) {
		return createInfo(bg, Arrays.asList(overlays));
	}
	
	public static BufferedImage createInfo(BufferedImage bg, List<ImageOverlay> overlays) {
		return createInfo(null, bg, overlays);
	}	

	/**
	 * A null or mismatched info image is first handed back to the pool, which ignores null. Only
	 * size is checked, so a reused image keeps its own type.
	 */
	public static BufferedImage createInfo(BufferedImage info, BufferedImage bg, List<ImageOverlay> overlays) {
		
		// Get a new info image if none is given or its size does not match
		if (info == null || info.getWidth() != bg.getWidth() ||
				info.getHeight() != bg.getHeight()) {
			ImageHelper.reposit(info);
			info = ImageHelper.getImage(bg.getWidth(), bg.getHeight(), BufferedImage.TYPE_INT_RGB);
		}
		
		Graphics2D g = info.createGraphics();
		g.drawImage(bg, 0, 0, null);
		renderImageOverlays(g, overlays);
		g.dispose();
		
		return info;
	}
	
	/**
	 * The new RGB info image has no alpha, so saveImage writes it as JPEG; afterwards it goes back
	 * to the pool.
	 */
	public static void exportInfo(String filename, BufferedImage image, ImageOverlay... overlays) throws IOException {
		BufferedImage info = createInfo(image, overlays);
		ImageHelper.saveImage(info, filename);
		ImageHelper.reposit(info);
	}
	
	public static void renderScreenOverlays(Graphics2D g, List<ScreenOverlay> overlays) {
		
		for (ScreenOverlay p : overlays) {
			Graphics2D gr = (Graphics2D)g.create();
			p.renderScreenOverlay(gr);
			gr.dispose();
		}
	}
	
}
