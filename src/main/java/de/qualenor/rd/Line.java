package de.qualenor.rd;

import java.awt.Graphics;
import java.awt.Point;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

/**
 * Representation of a line in the 2D plane
 */
public class Line {

	/**
	 * Line start coordinates
	 */
	public Point start;
	
	/**
	 * Line end coordinates
	 */
	public Point end;

	/**
	 * Line weight
	 */
	public double weight;
	
	/**
	 * Create the line from point coordinates
	 * @param start	start point
	 * @param end	end point
	 */
	public Line(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public double getSlope() {
		// The 1d factor forces floating-point division, so a vertical line yields an infinite or
		// NaN slope instead of an exception.
		return 1d * (end.y - start.y) / (end.x - start.x);
	}
	
	/**
	 * Projects a point onto the line
	 * @param p	point to project
	 * @return	point on the line
	 */
	public Point project(Point p) {
		double dist = end.distance(start);
		// u is 0 at start and 1 at end. It is not clamped, so the projection can lie beyond either
		// endpoint.
		double u = ((p.x - start.x) * (end.x - start.x) + (p.y - start.y) * (end.y - start.y)) / (dist * dist);
		double x = start.x + u * (end.x - start.x);
		double y = start.y + u * (end.y - start.y);
		// The casts truncate toward zero; they do not round.
		return new Point((int)x, (int)y);
	}
	
	public Point getPoint(int x) {
		double slope = this.getSlope();
		// Example: from (0,0) to (10,5) at x = 3 the slope is 0.5, and 1.5 rounds to y = 2.
		int y = start.y + (int)Math.round(slope * (x - start.x));
		
		return new Point(x, y);
	}
	
	public Line getVerticallyTranslated(int distance) {
		// getLocation() returns copies, so shifting them leaves this line unchanged. The weight is
		// not carried over.
		Line l = new Line(start.getLocation(), end.getLocation());
		l.start.y += distance;
		l.end.y += distance;
		
		return l;
	}
	
	/**
	 * Calculate the line length
	 * @return	euclidian distance between start point and end point
	 */
	public double getLength() {
		Vector2D a = new Vector2D(start.x, start.y);
		Vector2D b = new Vector2D(end.x, end.y);
		return a.distance(b);
	}

	/**
	 * Draw the line
	 * @param g	graphics context to paint onto
	 */
	public void draw(Graphics g) {
		g.drawLine(start.x, start.y, end.x, end.y);
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("[Line ");
		s.append(start);
		s.append(" - ");
		s.append(end);
		s.append(']');
		return s.toString();
	}
	
	public static Line fromCoordinates(double x, double y, double x2, double y2) {
		return new Line(new Point((int)Math.round(x), (int)Math.round(y)), new Point((int)Math.round(x2), (int)Math.round(y2)));
	}
	
	/**
	 * Creates a line from an origin point (x,y), a point on the line (x2,y2)
	 * and a length. The length indicates how far the other end of the line
	 * lies from the origin point.
	 * 
	 * @param x	origin x coordinate
	 * @param y	origin y coordinate
	 * @param x2	x coordinate of a point on the line
	 * @param y2	y coordinate of a point on the line
	 * @param length	distance of the line end from the origin
	 * @return	line with exactly the given length
	 */
	public static Line fromCoordinatesAndLength(double x, double y, double x2, double y2, double length) {
		Vector2D origin = new Vector2D(x, y);
		Vector2D direction = new Vector2D(x2 - x, y2 - y).normalize();
		// normalize() throws if both points coincide, because a zero vector has no direction.
		Vector2D b = origin.add(length, direction);
		
		return Line.fromCoordinates(x, y, b.getX(), b.getY());
	}
	
	public static Line fromPointSlopeInterceptLength(Point start, double slope, double intercept, double length) {
		// The intercept only shifts the origin vertically from start.
		Vector2D origin = new Vector2D(start.x, start.y + intercept);
		Vector2D direction = new Vector2D(1, slope).normalize();
		Vector2D b = origin.add(length, direction);
		
		return Line.fromCoordinates(origin.getX(), origin.getY(), b.getX(), b.getY());
	}
}
