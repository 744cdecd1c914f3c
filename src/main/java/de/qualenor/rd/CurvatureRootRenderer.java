package de.qualenor.rd;

import de.qualenor.rd.utils.ColorMapper;
import de.qualenor.rd.utils.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Draw root path from top to bottom.
 * Recolor segments to show curvature.
 */
public class CurvatureRootRenderer extends SimpleRootRenderer implements RootRenderer {

    private int distance;
    private ColorMapper cm;

    /**
     * distance is the number of points on each side used to measure the angle at a point.
     */
    public CurvatureRootRenderer(int distance) {
        this.distance = distance;

        // Color root segments by curvature
        cm = new ColorMapper() {
            @Override
            public int size() {
                // This mapper is continuous, so size and get have no table behind them. Only map
                // is called in this class.
                return -1;
            }

            @Override
            public Color get(int color) {
                return null;
            }

            @Override
            public Color map(double value) {
                // |value| is scaled by 10 and capped at 1: 0.05 gives intensity 0.5, and anything
                // from 0.1 (18 degrees) saturates. Positive values are red; zero and negative
                // values are blue, with zero being black.
                float c = (float)Math.min(Math.abs(value) * 10, 1);
                if (value > 0) {
                    return new Color(c, 0, 0);
                } else {
                    return new Color(0, 0, c);
                }
            }
        };
    }

    public void setDistance(int steps) {
        this.distance = steps;
    }

    public int getDistance() {
        return this.distance;
    }

    @Override
    protected void renderRootPath(Graphics2D g, Root r, int index) {
        g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        Point previous = null;

        int i = 0;
        for (Point p: r.points) {
            if (previous != null) {
                // Each segment is colored by the angle at its end point i.
                double angle = getAngle(r, i);
                g.setColor(cm.map(angle));
                g.drawLine(previous.x, previous.y, p.x, p.y);
            }
            previous = p;
            i++;
        }

        // Draw debugging stuff for testing
        g.setStroke(new BasicStroke(1));

        g.setColor(Color.RED);

        Point first = r.start();
        Point last = r.end();
        Line direct = new Line(first, last);

        g.setColor(Color.ORANGE);

        // Least squares regression
        SimpleRegression reg = new SimpleRegression(true);
        for (Point p: r.points) {
            // Offsets from the first point keep the fitted line anchored at the root start.
            reg.addData(p.x - first.x, p.y - first.y);
        }
        Line regression = Line.fromPointSlopeInterceptLength(first, reg.getSlope(), reg.getIntercept(), direct.getLength());
        // Flips the line so it runs downward like the root.
        if (regression.end.y < regression.start.y) {
            regression = Line.fromPointSlopeInterceptLength(first, reg.getSlope(), reg.getIntercept(), -direct.getLength());
        }

        // Average angle
        int radius = 40;
        g.setColor(ColorUtils.addAlpha(Color.YELLOW, 0.6f));
        double x = 0;
        double y = 0;
        for (Point p: r.points) {
            x += p.x - first.x;
            y += p.y - first.y;
        }
        x /= r.points.size();
        y /= r.points.size();
        // Length is at least radius, otherwise the mean of path length and direct distance.
        Line mean = Line.fromCoordinatesAndLength(first.x, first.y,
                first.x + x, first.y + y, Math.max(radius, (r.length + direct.getLength()) / 2));
        mean.draw(g);

        // Draw orthogonal line
        g.setColor(ColorUtils.addAlpha(Color.YELLOW, 0.2f));
        Line ortho = Line.fromCoordinates(first.x, first.y, first.x, first.y + radius);
        ortho.draw(g);

        int ax = first.x - radius;
        int ay = first.y - radius;

        // Angle between straight down and the mean line. If it exceeds pi, the mean line is probed
        // on the other side. Java2D arcs start at -90 degrees, pointing down on screen.
        double angle = getAngle(new Point(first.x, first.y + 100), first, mean.getPoint(first.x + 100));
        if (angle > Math.PI) {
            angle = getAngle(new Point(first.x, first.y + 100), first, mean.getPoint(first.x - 100));
        }
        g.fillArc(ax, ay, 2 * radius, 2 * radius, -90, (int)Math.toDegrees(angle));
        g.drawArc(ax, ay, 2 * radius, 2 * radius, -90, (int)Math.toDegrees(angle));
    }

    /**
     * Obtain list of angles for each point of Root
     *
     * @param r Points
     * @return list of normalized angles
     */
    public List<Double> getAngles(Root r) {
        List<Double> angles = new ArrayList<Double>();
        for (int i = 0; i < r.points.size(); i++) {
            angles.add(getAngle(r, i));
        }
        return angles;
    }

    /**
     * Obtain curvature
     *
     * @param r Points
     * @param i Index in point list
     * @return Curvature, bounded to [-1, 1]
     */
    public double getAngle(Root r, int i) {
        Point p = r.points.get(i);
        // The window is clamped at the ends: with distance 5, i=2 gives indices 0 and 7. At i=0
        // the first point is p itself, and atan2(0, 0) is 0.
        int first = Math.max(i - this.distance, 0);
        int second = Math.min(i + this.distance, r.points.size() - 1);
        return getNormalizedAngle(r.points.get(first), p, r.points.get(second));
    }

    /**
     * Get enclosed angle in old fashioned way
     *
     * @param a First point
     * @param b middle point
     * @param c end point
     * @return Counter-clockwise angle in radians
     */
    protected double getAngle(Point a, Point b, Point c) {
        // Compares the incoming and outgoing directions: three collinear points give 0. The raw
        // range is (-2pi, 2pi).
        double angle1 = Math.atan2(a.y - b.y, a.x - b.x);
        double angle2 = Math.atan2(b.y - c.y, b.x - c.x);
        return angle1 - angle2;
    }

    /**
     * Get enclosed angle normalized to Pi range
     *
     * @param a First point
     * @param b middle point
     * @param c end point
     * @return Counter-clockwise angle in units of Pi to [-1; 1]
     */
    protected double getNormalizedAngle(Point a, Point b, Point c) {
        double normalized = getAngle(a, b, c) / Math.PI;
        // Wraps into [-1, 1]: a raw 1.5pi gives 1.5, which becomes -0.5.
        if (normalized > 1) {
            normalized -= 2;
        } else if (normalized < -1) {
            normalized += 2;
        }
        return normalized;
    }
}
