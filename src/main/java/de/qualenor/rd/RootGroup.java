package de.qualenor.rd;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains a number of found roots, a specific measure line and attributes
 * specifying their origin.
 */
public class RootGroup {

  public int regionId;

  public Line measureLine;
  public List<Root> roots;

  /**
   * A given label designating the source of the roots and/or measure line.
   * This label could be displayed in visual analyses (but does not need to).
   */
  public String label;

  /** Creates an empty group with the given origin identifier. */
  public RootGroup(int regionId) {
    this.regionId = regionId;
    // This constructor never leaves measureLine or roots null; label stays null.
    this.measureLine = new Line(new Point(), new Point());
    this.roots = new ArrayList<>();
  }

  /** Convenience constructor. */
  public RootGroup(int regionId, Line measureLine, List<Root> roots,
                   String label)
  {
    this(regionId);
    // Values are taken as given and may be null.
    this.measureLine = measureLine;
    this.roots       = roots;
    this.label       = label;
  }

}
