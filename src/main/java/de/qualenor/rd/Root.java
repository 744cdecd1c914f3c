package de.qualenor.rd;

import java.awt.Point;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A root is a sequence of points in an image.
 */
public class Root {

  /**
   * The pattern "#" prints no fraction digits; DecimalFormat rounds half-even, so 12.5 prints as
   * "12".
   */
  private static NumberFormat nf = new DecimalFormat("#");

  public double length = 0;

  public String label = "";

  public List<Point> points;

  public Root() { points = new ArrayList<Point>(); }

  public Root(Point startPoint) {
    this();
    points.add(startPoint);
  }

  @Override
  public String toString() {
    return "[Label: " + label + " Length: " + nf.format(length) + "]";
  }

  /**
   * Returns the first point of the root or an empty point if no such
   * point exists.
   */
  public Point start() {
    // The returned point is a new (0,0) and is not added to the root.
    if (points == null || points.size() == 0)
      return new Point();

    return points.get(0);
  }

  public Point end() {
    // Unlike start(), this throws on a root without points.
    return points.get(points.size()-1);
  }

  /** Creates one single-point root for each of the given points. */
  public static List<Root> fromPointList(List<Point> points) {
    List<Root> roots = new ArrayList<Root>();

    for (Point point : points)
      roots.add(new Root(point));

    return roots;
  }

}
