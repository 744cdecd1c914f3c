/*
 * Finds lateral roots branching off already traced roots, drawing the search on a transparent
 * overlay created from the image. For each root point, scan samples mean brightness at the point
 * and at points offset to either side across the root's local direction. It then smooths the
 * right-side series and reduces it to local maxima. At each remaining peak away from both ends, it
 * traces a new root from the right-side point, starting in the offset direction. main traces a
 * sample image, scans every root found and exports the image with both overlays.
 */
package de.qualenor.rd;

import de.qualenor.rd.ui.ConfigurableListFilter;
import de.qualenor.rd.utils.ColorUtils;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Can find lateral roots.
 * 
 */
public class LateralRootScanner {
	/**
	 * Wraps the scanned image; supplies brightness samples and the image handed to each new
	 * RootTracer.
	 */
	private ImageHelper helper;
	/**
	 * Overlay that each scan call draws side markers and traced lateral roots into; getInfo
	 * returns it.
	 */
	private BufferedImage info;
	private Configuration config;

	/**
	 * Start points are passed through a list filter before tracing, so only the roots it keeps are
	 * scanned.
	 */
	public static void main(String[] args) throws IOException {
		ImageTracer t = new ImageTracer() {
			private ConfigurableListFilter filter = new ConfigurableListFilter();

			{
				filter.setFilter(new int[] { 7 });
			}

			@Override
			protected java.util.List<Root> locateStartPoints(int index,
					InputRegion region, StartLocator l) {
				java.util.List<Root> roots = super.locateStartPoints(index,
						region, l);
				roots = filter.filter(roots);
				return roots;
			}
		};
		InputImage input = InputImage
				.forFilename("/Users/user/images/sample/DSC_0036.JPG");

		ImageResult r = t.trace(input);
		LateralRootScanner s = new LateralRootScanner(input.getConfig(),
				input.getImage());
		s.scan(r.getAllRoots());
		InfoHelper.exportInfo("/Users/user/Desktop/lateral.jpg",
				input.getImage(), new ResultImageOverlay(r),
				new ImageImageOverlay(s.info));
	}

	public LateralRootScanner(Configuration config, BufferedImage image) {
		this.config = config;
		helper = new ImageHelper(image);
		info = ImageHelper.createTransparent(image);
	}

	public BufferedImage getInfo() {
		return info;
	}

	public void scan(java.util.List<Root> roots) {
		for (Root r : roots) {
			scan(r);
		}
	}

	public ValueContainer scan(Root r) {
		Graphics2D gr = info.createGraphics();
		ValueContainer values = new ValueContainer();
		List<Point> starts = new ArrayList<Point>();
		List<Point> vectors = new ArrayList<Point>();
		int dist = 3;
		// Fills the brightness series, starts and vectors in step, so index i in each refers to
		// r.points.get(i).
		for (int i = 0; i < r.points.size(); i++) {
			final Point current = r.points.get(i);
			values.add("brightness",
					helper.getMeanBrightness(current.x, current.y));
			Point right;
			Point left;
			// The first dist points have no point dist steps back to give a direction, so fixed
			// offsets of 2 pixels left and right are used.
			if (i < dist) {
				right = new Point(current.x + 2, current.y);
				left = new Point(current.x - 2, current.y);
			} else {
				final Point previous = r.points.get(i - dist);
				int dx = current.x - previous.x;
				int dy = current.y - previous.y;
				// The step from the point dist back is turned a quarter turn each way; e.g.
				// previous (10,10), current (10,13) gives dx 0, dy 3, right (13,13), left (7,13).
				right = new Point(current.x + dy, current.y - dx);
				left = new Point(current.x - dy, current.y + dx);
			}
			starts.add(right);
			vectors.add(new Point(right.x - current.x, right.y - current.y));
			values.add("brightness right",
					helper.getMeanBrightness(right.x, right.y));
			values.add("brightness left",
					helper.getMeanBrightness(left.x, left.y));
			gr.setColor(ColorUtils.setAlpha(Color.ORANGE, 0.2f));
			gr.fillOval(right.x - 2, right.y - 2, 4, 4);
			gr.fillOval(left.x - 2, left.y - 2, 4, 4);
		}
		List<Double> mean = Filters.filter(
				values.get("brightness right"),
				Filters.createMeanFilter(3));
		// Non-maximum suppression over a window of 15 leaves non-zero values only at local peaks
		// of the smoothed right-side brightness.
		List<Double> nms = Filters.filter(mean, Filters.createNMaxS(15));
		values.set("right m", mean);
		values.set("right nms", nms);
		for (int i = 0; i < nms.size(); i++) {
			// Peaks within the first or last 10 samples are skipped; with 50 points only indices
			// 11 to 39 can start a lateral root.
			if (nms.get(i) != 0d && i > 10 && i < nms.size() - 10) {
				Point p = starts.get(i);
				RootTracer t = new RootTracer(config, helper.getImage());
				RootModel model = t
						.createRootModel(r);
				// The model is built from the parent root r, and its motion model must be a
				// VectorMotionModel or the cast below throws ClassCastException.
				model.addRootEndHelper(new SampleValueStdEndHelper(config,
						model.getStats()));
				model.addRootEndHelper(new SampleSpreadRootEndHelper(config,
						model.getStats()));
				((VectorMotionModel) model.getMotionModel())
						.setInitialVector(vectors.get(i));
				System.out.println(vectors.get(i));
				// The lateral root starts from the single right-side point p and grows by tracing
				// from there.
				Root l = new Root();
				l.points.add(p);
				t.traceRoot(l);
				ResultImageOverlay.drawRootInfo(gr, l, i);
			}
		}
		// Releases the Graphics2D; the overlay keeps what was drawn.
		gr.dispose();
		return values;
	}
}
