package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;

import java.awt.Rectangle;

/**
 * A user-defined input region
 */
public class InputRegion {

	/**
	 * LabelScanner used to read the region label
	 */
	private static LabelScanner scanner = new LabelScanner();

	/**
	 * Region config
	 */
	protected Configuration config;
	
	/**
	 * Earliest horizontal start pixel of the area, relative to image dimensions
	 */
	@Option(initial=0.0, desc="Linke X-Koordinate Region")
	protected double startX;

	/**
	 * Latest horizontal end pixel of the area, relative to image dimensions
	 */
	@Option(initial=1.0, desc="Rechte X-Koordinate Region")
	protected double endX;

	/**
	 * Uppermost vertical start pixel of the area, relative to image dimensions
	 */
	@Option(initial=0.0, desc="Obere Y-Koordinate Region")
	protected double startY;
	
	/**
	 * LowerMost vertical end pixel of the area, relative to image dimensions
	 */
	@Option(initial=1.0, desc="Untere Y-Koordinate Region")
	protected double endY;
	
	/**
	 * Earliest horizontal start pixel of the label area, relative to image dimensions
	 */
	@Option(initial=0.0, desc="Linke X-Koordinate Region")
	protected double labelStartX;

	/**
	 * Latest horizontal end pixel of the label area, relative to image dimensions
	 */
	@Option(initial=1.0, desc="Rechte X-Koordinate Region")
	protected double labelEndX;

	/**
	 * Uppermost vertical start pixel of the label area, relative to image dimensions
	 */
	@Option(initial=0.0, desc="Obere Y-Koordinate Region")
	protected double labelStartY;
	
	/**
	 * LowerMost vertical end pixel of the label area, relative to image dimensions
	 */
	@Option(initial=1.0, desc="Untere Y-Koordinate Region")
	protected double labelEndY;

	/**
	 * Input image for the region
	 */
	private InputImage imageInput;
	
	/**
	 * Region label
	 */
	private String label;
	
	/**
	 * Region ID
	 */
	private int id;
	
	/**
	 * Create the region object
	 * @param id		region ID
	 * @param imageInput	input image
	 * @param config	region configuration
	 */
	public InputRegion(int id, InputImage imageInput, Configuration config) {
		this.id = id;
		this.imageInput = imageInput;
		this.config = config;
		// This fills the @Option coordinates, which are fractions of the image size. The defaults
		// 0..1 cover the whole image.
		config.applyTo(this);
	}
	
	public String getLabel() {
		// The label is scanned once and cached. The scanner is static and shared by every region.
		if (label == null) {
			Rectangle r = getLabelArea();
			label = scanner.scanMore(imageInput.getImage(), r.x, r.y, r.width, r.height);
		}
		
		return label;
	}
	
	public int getId() {
		return id;
	}

	public Configuration getConfig() {
		return config;
	}

	/**
	 * Returns the image rectangle for the region.
	 * @return region area
	 */
	public Rectangle getArea() {
		// Widths and heights are fraction differences. For example, startX 0.2 and endX 0.6 give
		// 40% of the image width.
		return ImageHelper.getCoordinates(imageInput.getImage(), startX, startY, endX - startX, endY - startY);
	}
	
	public static Rectangle getDefaultLabelArea(Rectangle r) {
		// Example: a region at (100,400) of size 600x300 gives a label area at (100,0) of size
		// 300x200.
		return new Rectangle(r.x, 0, r.width / 2, r.y / 2); // Left half of the region's width, upper half of the space above it
	}

	/**
	 * Returns the image rectangle for the label area
	 * @return	label area
	 */
	public Rectangle getLabelArea() {
		// If any label coordinate is negative, the default area above the region is used and the
		// other label coordinates are ignored.
		if (MathUtil.min(labelStartX, labelStartY, labelEndX, labelEndY) < 0) {
			return getDefaultLabelArea(getArea());
		} else {
			// With unconfigured defaults of 0..1 the label area is the whole image.
			return ImageHelper.getCoordinates(imageInput.getImage(), labelStartX, labelStartY, labelEndX - labelStartX, labelEndY - labelStartY);
		}
	}

	@Override
	public String toString() {
		return String.format("[InputRegion %d]", id);
	}
}
