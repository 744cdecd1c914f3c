/*
 * Runs the tracing pipeline over every region of an input image. For each region it finds a
 * measure line, finds start points along it, turns them into roots and traces them, adding one
 * RootGroup per region to the ImageResult. The region configuration can fix the line and start
 * points instead of detecting them. The protected methods are hooks for subclasses; beforeRegion
 * and afterRegion do nothing here.
 */
package de.qualenor.rd;

import de.qualenor.rd.ui.ProgressMonitorHelper;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

public class ImageTracer {
	
	public static final String OVERRIDE_LINE_KEY = "overrideLine";
	public static final String OVERRIDE_STARTPOINTS_KEY = "overrideStartpoints";
	
	public ImageResult trace(InputImage input) {
		return trace(input, null, null);
	}
	
	public ImageResult trace(InputImage input, BufferedImage info) {
		return trace(input, info, null);
	}
	
	public ImageResult trace(InputImage input, BufferedImage info, ProgressMonitorHelper pmh) {
		
		BufferedImage image = input.getImage();
		ImageResult result = new ImageResult(input.getFilename(), 
				input.getScale());
		List<InputRegion> regions = input.getRegions();
		
		int index = 0;
		int num = regions.size();
		
		// index is zero-based and num is the region count; both feed the hooks and the progress
		// fraction, so 4 regions report 0.25, 0.5, 0.75 and 1.0.
		for (InputRegion ir : regions) {
			
			beforeRegion(index, num, ir);
			
			MeasureLineLocator lineLocator = new MeasureLineLocator(ir.getConfig(), image);
			Line line = locateMeasureLine(index, ir, lineLocator);
			
			StartLocator pointLocator = new StartLocator(image);
			List<Point> starts = locateStartPoints(index, ir, pointLocator, line);
			List<Root> roots = Root.fromPointList(starts);
			
			RootTracer tracer = createRootTracer(image, ir);
			
			traceRoots(index, ir, tracer, roots);
			
			result.groups.add(new RootGroup(
					ir.getId(),
					line,
					roots,
					ir.getLabel()
					));
			
			if (info != null) {
				InfoHelper.renderImageOverlays(
						info,
						lineLocator,
						pointLocator,
						tracer
						);
			}
			
			if (pmh != null) {
				pmh.setProgress(1.0*(index+1)/num);
			}
			
			// Flushed only after the overlays are rendered, since the tracer is itself one of
			// those overlays.
			tracer.flush();
			
			afterRegion(index, num, ir);
			
			index++;
		}
		
		return result;
	}
	
	/**
	 * Only the first two override points are used. Any parsing failure, including fewer than two
	 * points, is logged and detection runs instead.
	 */
	protected Line locateMeasureLine(int index, InputRegion region, MeasureLineLocator lineLocator) {
		Configuration config = region.getConfig();
		
		String override = config.getProperty(OVERRIDE_LINE_KEY);
		
		if (override != null && !override.trim().isEmpty()) {
			try {
				List<Point> points = Configuration.parsePointList(override);
				return new Line(points.get(0), points.get(1));
			} catch (Exception e) {
				Logging.info(String.format(
						"Invalid line override '%s'", 
						override),
						e);
			}			
		}
		
		return lineLocator.locateMeasureLine();
	}
	
	/**
	 * A start-point override replaces detection entirely, so the line is then not consulted; an
	 * unparsable value falls back to the locator.
	 */
	protected List<Point> locateStartPoints(int index, InputRegion region, StartLocator pointLocator, Line line) {
		Configuration config = region.getConfig();
		
		String override = config.getProperty(OVERRIDE_STARTPOINTS_KEY);
		
		if (override != null && !override.trim().isEmpty()) {
			try {
				return Configuration.parsePointList(override);
			} catch (Exception e) {
				Logging.info(String.format(
						"Invalid line override '%s'", 
						override),
						e);
			}			
		}
		
		return pointLocator.locateStarts(line);
	}
	
	protected List<Root> traceRoots(int index, InputRegion region, RootTracer tracer, List<Root> roots) {
		return tracer.traceRoots(roots);
	}
	
	protected void beforeRegion(int index, int num, InputRegion region) {
		
	}
	
	protected void afterRegion(int index, int num, InputRegion region) {
		
	}
	
	protected RootTracer createRootTracer(BufferedImage image, InputRegion ir) {
		return new RootTracer(ir.getConfig(), image);
	}
	
	
	
}
