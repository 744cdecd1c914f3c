package de.qualenor.rd;

import de.qualenor.rd.ui.Style;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 * Overlay showing the configured regions
 */
public class InputImageOverlay implements ImageOverlay {
	
	/**
	 * The current image
	 */
	private InputImage input;
	
	/**
	 * The regions of the current image
	 */
	private List<InputRegion> regions;
	
	@Override
	public void renderImageOverlay(Graphics2D g) {
		// The font size moves the caption baseline down so the text sits inside the rectangle's
		// top-left corner.
		int size = g.getFont().getSize();
		if (regions != null) {
			int num = 1;
			for (InputRegion region : regions) {
				Rectangle r = region.getArea();
				
				g.setColor(Style.INPUTINFO_REGION_COLOR);
				g.setStroke(new BasicStroke(1));
				g.draw(r);
				// Captions count from 1, while region ids start at 0.
				g.drawString("Region " + num, r.x + 5, r.y + 5 + size);
				num++;
			}
		}
	}

	/**
	 * Sets the image for which to show the overlay information
	 * @param currentInput	input image
	 */
	public void setInput(InputImage currentInput) {
		input = currentInput;
		// Regions are read once here. A changed configuration shows only after setInput is called
		// again.
		regions = input.getRegions();
	}

}
