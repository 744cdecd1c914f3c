/*
 * Draws analysis results over an image. For each root group of the held result, it draws a label
 * box at the start of the measure line, the red measure line with faint parallel guide lines below
 * it, and, for each root, a numbered marker, its path, a warning ring for length outliers and
 * rotated text. The static methods can be used without an instance. Each section draws on its own
 * copy of the graphics context, so font, color, stroke and rotation changes do not reach the
 * caller. getStats needs a result to be set first, while drawInfo draws nothing until one is.
 */
package de.qualenor.rd;

import de.qualenor.rd.ui.Style;
import de.qualenor.rd.utils.ColorUtils;
import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultInfoProvider implements InfoProvider {
    public static final int MARGIN = 5;
    public static final int MIN_LENGTH = 50;
    public static final int MAX_LENGTH = 2000;
    public static final int DISTLINE_OFFSET = 400;
    public static final int RADIUS = 20;
    private ImageResult result;

    public ResultInfoProvider() {}

    public ResultInfoProvider(ImageResult result) {
        this();
        setResult(result);
    }

    public void setResult(ImageResult result) {
        this.result = result;
    }

    /**
     * A 0 is added under the label before the root lengths. The sorted list is a new copy, so
     * sorting it does not reorder what the container holds under "+Lengths".
     */
    public ValueContainer getStats() {
        List<Root> roots = result.getAllRoots();
        ValueContainer values = new ValueContainer();
        String label = "+Lengths";
        values.add(label, 0.);
        for (int i = 0; i < roots.size(); i++) {
            values.add(label, roots.get(i).length);
        }
        List<Double> sorted = new ArrayList<>(values.get(label));
        Collections.sort(sorted);
        values.set("Lengths sorted", sorted);
        return values;
    }

    @Override
    public void drawInfo(Graphics2D g) {
        if (result != null) {
            for (RootGroup group : result.groups) {
                drawInfo(g, group.measureLine, group.roots, group.label);
            }
        }
    }

    /**
     * The label box needs both the label and the line. The line needs only itself, and the roots
     * section needs only the roots.
     */
    public static void drawInfo(Graphics2D graphics, Line measureLine, List<Root> roots, String label) {
        if (label != null && measureLine != null) {
            int x = measureLine.start.x;
            int y = measureLine.start.y;
            Graphics2D g = (Graphics2D)graphics.create();
            g.setFont(g.getFont().deriveFont(12f));
            FontMetrics fm = g.getFontMetrics();
            Rectangle b = fm.getStringBounds(label,g).getBounds();
            Color fill = ColorUtils.addAlpha(Color.WHITE, 0.6f);
            Color text = ColorUtils.addAlpha(Color.BLACK, 0.8f);
            if (label.equals(LabelScanner.NOT_FOUND)) {
                fill = ColorUtils.addAlpha(Color.RED, 0.4f);
                text = ColorUtils.addAlpha(Color.WHITE, 0.7f);
            }
            g.setColor(fill);
            // The box bottom sits 5 px above the line start. For example, with a bounds height of
            // 14, the box spans from y-29 down to y-5.
            g.fillRect(x+MARGIN, y-b.height-15, b.width+10, b.height+10);
            g.setColor(text);
            // b.height+b.y is the text's descent, because b.y is negative. This puts the text
            // bottom at y-10, 5 px inside the box.
            g.drawString(label, x + 5 + MARGIN, y - 10 - (b.height + b.y));
            g.dispose();
        }
        if (measureLine != null) {
            Graphics2D g = (Graphics2D)graphics.create();
            g.setColor(Color.RED);
            g.drawLine(measureLine.start.x, measureLine.start.y, measureLine.end.x, measureLine.end.y);
            g.setColor(new Color(1f, 1f, 1f, 0.15f));
            // Each step adds shifted copies of the measure line below it until the offset reaches
            // 400: 40 lines at 10 px, 8 at 50 px and 4 at 100 px. Offsets that are multiples of 50
            // or 100 are drawn two or three times, so at 0.15 alpha they appear brighter.
            ArrayList<Integer> steps = new ArrayList<Integer>() {{ add(10); add(50); add(100); }};
            while (steps.size() > 0) {
                int offset = 0;
                int step = steps.remove(0);
                while (offset < DISTLINE_OFFSET) {
                    offset += step;
                    g.drawLine(measureLine.start.x, measureLine.start.y + offset, measureLine.end.x, measureLine.end.y + offset);
                }
            }
            g.dispose();
        }
        int count = 0;
        if (roots != null) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setFont(g.getFont().deriveFont(12f));
            // compute outliers
            double[] lengths = new double[roots.size()];
            for (int i = 0; i < roots.size(); i++) {
                lengths[i] = roots.get(i).length;
            }
            double mean = MathUtil.mean(lengths);
            double sd = MathUtil.std(lengths);
            // mean +- 2* sd is the threshold for outliers
            double lowerThreshold = Math.max(MIN_LENGTH, mean - 2.0 * sd);
            double upperThreshold = Math.min(MAX_LENGTH, mean + 2.0 * sd);
            for (Root r : roots) {
                // Roots are numbered from 1 in list order. This number is what drawRootInfo prints
                // above each marker.
                count++;
                drawRootInfo(g, r, count);
                Point start = r.start();
                if (r.length < lowerThreshold || r.length > upperThreshold) {
                    g.setColor(Style.ROOT_WARN_MARKER_COLOR);
                    g.setStroke(new BasicStroke(6f));
                    // The 40 px ring is centered on the root start and surrounds the 20 px marker.
                    g.drawOval(start.x-RADIUS, start.y-RADIUS, RADIUS*2, RADIUS*2);
                }
            }
            g.setColor(ColorUtils.setAlpha(Color.WHITE, 0.8f));
            // After a -90° rotation, a point (x, y) lands at device (y, -x). The text therefore
            // starts 10 px right of and 30 px above each root start and reads bottom to top.
            g.rotate(Math.toRadians(-90));
            for (Root root : roots) {
                Point start = root.start();
                g.drawString(label + " " + root.toString(), -start.y + MARGIN+25, start.x + MARGIN+5);
            }
            g.dispose();
        }
    }

    /**
     * The filled and outlined marker has diameter RADIUS, centered on the root start. The count's
     * baseline is 15 px above the center. The path is an open polyline through the root's points
     * in order, and the color and stroke are left changed on g.
     */
    public static void drawRootInfo(Graphics2D g, Root r, int count) {
        Point start = r.start();
        g.setColor(Style.ROOT_MARKER_FILLCOLOR);
        g.setStroke(new BasicStroke(1f));
        g.fillOval(start.x-RADIUS/2, start.y-RADIUS/2, RADIUS, RADIUS);
        // border + text
        g.setColor(Style.ROOT_MARKER_COLOR);
        g.drawOval(start.x-RADIUS/2, start.y-RADIUS/2, RADIUS, RADIUS);
        g.setColor(Color.WHITE);
        g.drawString("" + count, start.x, start.y-15);
        // lines
        Polygon poly = new Polygon();
        for (Point p : r.points) {
            poly.addPoint(p.x, p.y);
        }
        g.setColor(Style.ROOT_PATH_COLOR);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
    }

}
