package de.qualenor.rd;

import de.qualenor.rd.condensation.AbstractModel;
import de.qualenor.rd.condensation.Utility;
import de.qualenor.rd.utils.ColorMapper;
import de.qualenor.rd.utils.ColorUtils;
import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A root model is a particle filter-based model to detect roots.
 *
 * It samples a two-dimensional image starting at a given base point.
 * Important components are a motion model that predicts the particle
 * positions, root end helpers that check for the ending of the root and
 * a root path helper to interpret the found particles.
 */
public class RootModel extends AbstractModel<RootSample> {

  @Option(initial=0.8, desc="Mittelwert Wurzelfarbe")
  protected double fgMean;

  @Option(initial=0.1, range={0.01,0.3}, desc="Standardabweichung Wurzelfarbe")
  protected double fgSd;

  @Option(initial=0.245, desc="Mittelwert Hintergrundfarbe")
  protected double bgMean;

  @Option(initial=0.0145, range={0.01,0.3}, desc="Standardabweichung Hintergrundfarbe")
  protected double bgSd;

  @Option(initial=1, range={0.1,3.0}, desc="Standardabweichung Platzierung Start-Sample")
  protected double startXSd;

  /** Number of particles in a single generation. */
  @Option(initial=500, range={100,10000}, desc="Anzahl der Partikel je Generation")
  protected int particleNum;

  /** Start point for the search at the base of a root. */
  protected Point point;

  protected ImageHelper helper;

  protected RootPathHelper rootPathHelper;

  /**
   * A container for information about the current iteration/generation of
   * root particles.
   */
  public class Iteration {
    public int i;
    public List<RootSample> samples;
    double largestCumulativeWeight;

    public RootSample bestSample;

    public boolean possibleEnd = false;

    public double weightedMean;
    public double mean;
  }

  /** List of information about iterations. */
  protected List<Iteration> iterations;

  /** Other statistical values are stored in here. */
  protected ValueContainer values = new ValueContainer();

  protected List<RootEndHelper> rootEndHelpers;

  protected MotionModel motionModel;

  protected WeightModel weightModel;

  /** Creates a new root model at the given starting point. */
  public RootModel(Configuration config, BufferedImage image, Point p) {
    // apply the configured option values
    config.applyTo(this);

    helper = new ImageHelper(image, ImageHelper.ALL);
    point = p;
    iterations = new ArrayList<>();

    rootEndHelpers = new ArrayList<>();
    // Registered before the other helpers so the search always has at least one stopping
    // condition.
    addRootEndHelper(new ImageSizeRootEndHelper(helper, point));
    setRootPathHelper(new SimpleRootPathHelper());
    setMotionModel(new SimpleMotionModel(config));
    setWeightModel(new SimpleWeightModel(this));
  }

  @Override
  public void init() {
    // generate samples around the starting point
    samples = new ArrayList<>();
    for (int n=0; n<particleNum; n++) {
      RootSample s = new RootSample();
      // Only x is scattered, by a Gaussian scaled by startXSd and rounded to a pixel. All
      // particles start on row point.y.
      s.setPosition((int) Math.round(point.x + (startXSd * Utility.gaussian_random())),
                                    point.y);
      samples.add(s);
    }
  }

  /** Use this method to add another stopping condition to the root search. */
  public void addRootEndHelper(RootEndHelper rootEndHelper) {
    rootEndHelpers.add(rootEndHelper);
  }

  /** Removes all added root end helpers, leaving a RootModel with no method to stop a search. */
  public void clearRootEndHelpers() {
    rootEndHelpers.clear();
  }

  /** Installs a helper for connecting the individual particles to thin lines. */
  public void setRootPathHelper(RootPathHelper rootPathHelper) {
    this.rootPathHelper = rootPathHelper;
  }

  public RootPathHelper getRootPathHelper() { return rootPathHelper; }

  public void setMotionModel(MotionModel motionModel) {
    this.motionModel = motionModel;
  }

  public MotionModel getMotionModel() { return motionModel; }

  public void setWeightModel(WeightModel weightModel) {
    this.weightModel = weightModel;
  }

  @Override
  public void obtainObservations() {
    // do nothing, only parent samples needed
  }

  @Override
  public double evaluateObservationDensity(RootSample sample) {
    // compute color value of the sample
    Point p = sample.getPosition();
    // The brightness is stored on the sample before weighting, because the weight model and
    // processIteration read it.
    sample.setValue(helper.getPixelBrightness(p.x, p.y));

    return weightModel.evaluateWeight(sample);
  }

  @Override
  public boolean isRunning(int iterationNum) {
    boolean withinRoot = true;
    boolean isCertain = true;
    // Requires at least one recorded iteration; with an empty list this get throws.
    Iteration iteration = iterations.get(iterations.size()-1);
    for (RootEndHelper h : rootEndHelpers) {
      // The && short-circuits, so once one helper reports false, later helpers are no longer
      // asked.
      withinRoot = withinRoot && h.isWithinRoot(iterationNum, iteration);
      isCertain = isCertain && h.isCertain(iterationNum, iteration);
    }

    // All helpers must report within root and certain for the iteration to be marked as a possible
    // end.
    if (withinRoot && isCertain && iterations.size() > 0) {
      rootPathHelper.setEndNodeCandidate();
      iterations.get(iterations.size()-1).possibleEnd = true;
    }

    // The search runs only while every helper reports within root. With no helpers it never stops
    // by itself.
    if (!withinRoot)
      return false;
    else
      return true;
  }

  @Override
  public RootSample predictSamplePosition(RootSample base) {
    return motionModel.predictPosition(base);
  }

  @Override
  public void processIteration(int iteration) {
    // add particle iteration to path finder
    rootPathHelper.addIteration(samples);

    // get sample with largest probability and mean value
    RootSample max = samples.get(0);
    double[] values = new double[samples.size()];
    int count = 0;
    double weightedCumValue = 0;
    for (RootSample s : samples) {
      if (s.getSampleWeight() > max.getSampleWeight())
        max = s;

      values[count] = s.getValue();
      weightedCumValue += (s.getValue() * s.getSampleWeight());
      count++;
    }

    // add information about current generation of particles
    Iteration i = new Iteration();
    i.i = iteration;
    i.samples = getSamples();
    i.largestCumulativeWeight = getLargestCumulProb();
    i.bestSample = max;
    i.weightedMean = weightedCumValue / i.largestCumulativeWeight;
    i.mean = MathUtil.mean(values);
    iterations.add(i);
  }

  public Root postProcess() {
    return rootPathHelper.findRoot();
  }

  public void drawInfo(BufferedImage image) {
    ColorMapper cm = ColorUtils.createMapper(new Color[] { Color.BLUE });
    try {
      // If the palette cannot be loaded, the single-blue mapper above stays in use.
      cm = ColorUtils.createMapper(ImageHelper.loadImage(RootModel.class.getResourceAsStream("/palette.png")));
    } catch (Exception e) { e.printStackTrace(); }

    int count = 0;
    for (Iteration i : iterations) {
      // print the samples of this iteration
      Color color = ColorUtils.addAlpha(cm.get(count++), 0.8f);
      for (RootSample s : i.samples) {
        Point p = s.getPosition();
        ImageHelper.putPixel(image, p, color);
      }

      // print most likely particle
      ImageHelper.putPixel(image, i.bestSample.getPosition(),
                                  i.possibleEnd?Color.RED:Color.BLUE);
    }

    rootPathHelper.drawInfo(image);
  }

  public ValueContainer getStats() { return values; }

}
