package de.qualenor.rd;

import java.awt.Point;
import java.util.List;

/**
 * A variation of the SimpleWeightModel which enforces a minimum weight for
 * samples close to the previous root.
 *
 */
public class NonOverlappingWeightModel extends SimpleWeightModel {

  /** Distance to the previous root below which a sample counts as overlapping. */
  @Option(initial=2, range={1,20}, desc="Min. Abstand für Überlappung")
  protected double overlapDistance;

  @Option(initial=0.1, desc="Min. resultierendes Samplegewicht")
  protected double minWeight;

  protected Root root;

  protected List<Root> roots;

  public NonOverlappingWeightModel(Configuration config,
                      RootModel model, Root r, List<Root> roots)
  {
    super(model);
    config.applyTo(this);

    this.root = r;
    this.roots = roots;
  }

  /**
   * Returns the minimal distance between the given root r and a specified
   * point o in pixels.
   */
  private double getDistance(Root r, Point o) {
    // A root without points leaves the distance at Double.MAX_VALUE, so it never counts as
    // overlapping.
    double min = Double.MAX_VALUE;
    for (Point p : r.points)
      min = Math.min(min, p.distance(o));

    return min;
  }

  @Override
  public double evaluateWeight(RootSample sample) {
    double weight = super.evaluateWeight(sample);

    // raise the weight to at least minWeight if the sample overlaps the previous root
    if (roots != null && roots.indexOf(root) > 0) {
      Root previous = roots.get(roots.indexOf(root) - 1);
      // Math.max only ever raises the weight; samples that already weigh more than minWeight are
      // unchanged.
      if (getDistance(previous, sample.getPosition()) < overlapDistance)
        return Math.max(weight, minWeight);
    }

    return weight;
  }

}
