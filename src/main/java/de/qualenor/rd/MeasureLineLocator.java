package de.qualenor.rd;

import de.qualenor.rd.utils.ColorUtils;
import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the location of the measure line in a root image.
 */
public class MeasureLineLocator implements ImageOverlay {

  private static enum PixelMethod {
    MEAN, VSOBEL;
  }

  @Option(initial=200, range={0,10000}, desc="Max. Anzahl untersuchter Kandidaten")
  protected int maxCandidates;

  @Option(initial=15, range={5,100}, desc="Radius der Non-Maximum-Suppression")
  protected int nmsRadius;

  @Option(initial=5, range={1,30}, desc= "Halbe Breite der Startlinie")
  protected int halfWidth;

  @Option(initial=0, range={-50,50}, desc= "Vertikale Verschiebung der resultierenden Startlinie")
  protected int verticalOffset;

  @Option(initial=0.04, desc="Linke X-Koordinate Suchbereich")
  protected double startX;

  @Option(initial=0.96, desc="Rechte X-Koordinate Suchbereich")
  protected double endX;

  @Option(initial=0.3, desc="Obere Y-Koordinate Suchbereich")
  protected double startY;

  @Option(initial=0.7, desc="Untere Y-Koordinate Suchbereich")
  protected double endY;

  @Option(initial=0.04, desc="Max. Anstieg der Messlinie")
  protected double maxDelta;

  @Option(initial=0.6, desc="Max. Helligkeit der Pixel, die f\u00fcr die Linienwichtung ber\u00fccksichtigt werden")
  protected double maxBrightness;

  private ImageHelper helper;

  private Line measureLine;

  /** Contains all measure line candidates after locateMeasureLine() was called. */
  private List<Line> lines = new ArrayList<>();

  /** Stores extracted profile data and the local maxima found in them.
   * See locateMeasureLine() for details. */
  private ValueContainer values = new ValueContainer();

  private double[] weightRange = new double[2];

  public MeasureLineLocator(Configuration config, BufferedImage img) {
    setConfig(config);
    setImage(img);
  }

  public void setConfig(Configuration config) { config.applyTo(this); }

  public void setImage(BufferedImage image) {
    helper = new ImageHelper(image, ImageHelper.GREEN);
    measureLine = null;
  }

  /** Returns the measure line returned by locateMeasureLine() or the line set by
   * the user using setMeasureLine(). */
  public Line getMeasureLine() { return measureLine; }

  /** Sets the measure line. Use null to reset this value. */
  public void setMeasureLine(Line measureLine) { this.measureLine = measureLine; }

  /** Returns the search area (pixel coordinates) for the measure line. */
  public Rectangle getSearchArea() {
    return helper.getCoordinates(startX, startY, endX-startX, endY-startY);
  }

  /**
   * Tries to automatically find a measure line in the current image. Getting
   * exact results depends on the configuration of the search area and
   * maxDelta.
   *
   * During processing brightness profiles are extracted and their local
   * maxima are determined. These values are found in the member "values"
   * which contains:
   * <ul>
   *   <li>startline: The brightness profile at the left border of the
   *     search area.</li>
   *   <li>endline: The brightness profile at the right border of the
   *     search area.</li>
   *   <li>|startlinenmins: The indices of the local maxima of the startline
   *     after applying a NMinS filter.</li>
   *   <li>|endlinenmins: The indices of the local maxima of the endline after
   *     applying a NMinS filter.</li>
   * </ul>
   */
  public Line locateMeasureLine() {
    // Part 1: find candidate start and end points

    // parse parameters
    Rectangle searchArea = getSearchArea();
    int startX = searchArea.x;
    int endX = searchArea.x + searchArea.width;
    int startY = searchArea.y;
    int endY = searchArea.y + searchArea.height;
    // maxDelta is a fraction of the image height, truncated to whole pixels. For example, 0.04 on
    // a 1000 px tall image allows 40 px of vertical difference. A short image can truncate it to
    // 0, and the strict test below then accepts no pair.
    int maxDelta = (int) (this.maxDelta * helper.getHeight());

    // extract brightness profile of start and end line
    double[] startLine = measureVerticalLine(startX, startY, endY, PixelMethod.MEAN);
    double[] endLine = measureVerticalLine(endX, startY, endY, PixelMethod.MEAN);

    // filter profiles
    Filters.Filter nMinS = Filters.createNMinS(this.nmsRadius);
    double[] startLineNMinS = Filters.filter(startLine, nMinS);
    double[] endLineNMinS = Filters.filter(endLine, nMinS);

    // find local maxima
    List<Integer> starts = thresholdIndices(startLineNMinS, 0);
    // A threshold of 0 keeps only indices where the filtered profile is strictly positive. These
    // are the local maxima, counted from the top of the search area.
    List<Integer> ends = thresholdIndices(endLineNMinS, 0);

    values.set("startline", MathUtil.arrayToList(startLine));
    values.set("|startlinenmins", listIntToListDouble(starts));
    values.set("endline", MathUtil.arrayToList(endLine));
    values.set("|endlinenmins", listIntToListDouble(ends));

    // Part 2: build line candidates

    lines = new ArrayList<>();

    // combine start and end points whose vertical difference is below maxDelta
    for (Integer start : starts) {
      // Profile indices are relative to startY and are shifted into image rows before comparing
      // and building points.
      start = start + startY;
      for (Integer end : ends) {
        end = end+startY;
        // Every start is paired with every end, so the candidate count can reach starts.size() *
        // ends.size().
        if (Math.abs(end-start) < maxDelta)
          lines.add(new Line(new Point(startX, start), new Point(endX, end)));
      }
    }

    // calculate line weights from brightness
    Logging.debug("Found " + lines.size() + " measure line candidates.");
    // Only the first maxCandidates lines get a brightness weight; later ones keep the weight they
    // were created with. The counter is checked after weighting, so even maxCandidates 0 weights
    // one line.
    int count = 0;
    for (Line line : lines) {
      // Darker lines score higher. A line with no pixel below maxBrightness gets brightness 1 and
      // so weight 0.
      line.weight = 1 - getCumulativeBrightness(line, PixelMethod.MEAN);

      if (++count >= this.maxCandidates)
        break;
    }
    
    // get best line
    weightRange = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };

    // This zero-point placeholder is returned if no candidate has a higher weight. The strict
    // comparison keeps the first of several equally weighted lines.
    measureLine = new Line(new Point(), new Point());
    for (Line line : lines) {
      weightRange[0] = Math.min(weightRange[0], line.weight);
      weightRange[1] = Math.max(weightRange[1], line.weight);
      if (measureLine.weight < line.weight)
        measureLine = line;
    }

    // The offset is applied after selection, so it never affects which candidate wins.
    measureLine = measureLine.getVerticallyTranslated(verticalOffset);

    return measureLine;
  }

  /**
   * Converts a list of Integers to a list of Doubles.
   * @param list List to convert, must not be null.
   * @return List of the same length as the input.
   */
  public static List<Double> listIntToListDouble(List<Integer> list) {
    List<Double> result = new ArrayList<Double>();
    for (Integer i : list)
      result.add(i.doubleValue());

    return result;
  }

  /**
   * Returns the value of a single pixel in the image.
   * @param x X-coordinate
   * @param y Y-coordinate
   * @param method How to calculate the value, either by extracting the mean
   * brightness in the given `halfWidth` or the brightness of a vertically-applied
   * Sobel-filter at the pixel position.
   */
  private double getValue(int x, int y, PixelMethod method) {
    // The mean is always taken over a half width of at least 1.
    if (method == PixelMethod.MEAN)
      return helper.getMeanBrightness(x, y, Math.max(1, halfWidth));
    else if (method == PixelMethod.VSOBEL)
      return helper.getVSobelBrightness(x, y);

    return 0;
  }

  /**
   * Calculates the average brightness of the pixels along the given line,
   * ignoring pixels with a brightness of `maxBrightness` or more.
   *
   * Lines where all pixels are too bright return a brightness value of 1
   * (which is the brightest and weakest weight).
   *
   * @param method One of the pixel methods MEAN or VSOBEL.
   * @param line Line to investigate.
   * @return Average brightness of all non-too-bright pixels, where higher
   * is brighter.
   */
  private double getCumulativeBrightness(Line line, PixelMethod method) {
    double sum = 0.0;
    int count = 0;
    // x runs from start.x up to, but excluding, end.x. The row for each column comes from the line
    // itself.
    for (int x=line.start.x; x<line.end.x; x++) {
      double v = getValue(x, line.getPoint(x).y, method);
      // Pixels at or above maxBrightness are left out of both the sum and the count.
      if (v < maxBrightness) {
        sum += v;
        count ++;
      }
    }

    // Returning 1 makes the caller's weight 0 for lines with no usable pixel.
    if (count > 0)
      return sum / count;
    else
      return 1;
  }

  /**
   * Extracts a single vertical line of pixels. The position and length is
   * represented on the one hand by the parameters `x`, `startY` and `endY`,
   * on the other hand the width depends on the constant member `halfWidth`.
   *
   * @param method One of the pixel methods MEAN or VSOBEL.
   *
   * @return Vector of pixel values, one per row.
   */
  private double[] measureVerticalLine(int x, int startY, int endY, PixelMethod method) {
    // One entry per row in [startY, endY). Equal bounds give an empty array; endY below startY
    // throws.
    double[] values = new double[endY-startY];
    for (int y=startY; y<endY; y++)
      values[y-startY] = getValue(x, y, method);

    return values;
  }

  /** Returns all indices where the value of the given array is above the
   *  given threshold. */
  public static List<Integer> thresholdIndices(double[] values, double threshold) {
    List<Integer> list = new ArrayList<>();
    for (int i=0; i<values.length; i++)
      if (values[i] > threshold)
        list.add(i);

    return list;
  }

  @Override
  public void renderImageOverlay(Graphics2D g) {
    Rectangle a = getSearchArea();
    g.setColor(Color.BLUE);
    g.drawLine(a.x, 0, a.x, helper.getHeight());
    g.drawLine(a.x + a.width, 0, a.x + a.width, helper.getHeight());
    g.drawLine(0, a.y, helper.getWidth(), a.y);
    g.drawLine(0, a.y + a.height, helper.getWidth(), a.y + a.height);

    Color base = ColorUtils.parseColor("#ff6666");
    for (Line line : lines) {
      // Lines with weight 0 or less are not drawn.
      if (line.weight > 0) {
        // Maps the lowest weight to alpha 0 and the highest to 1. For example, with weights 0.2 to
        // 0.6, a line of 0.5 gets alpha 0.75.
        double relWeight = (line.weight - weightRange[0]) / (weightRange[1] - weightRange[0]);
        g.setColor(ColorUtils.setAlpha(base, (float)relWeight));
        g.drawLine(line.start.x, line.start.y, line.end.x, line.end.y);
      }
    }
  }

  public ValueContainer getStats() {
    return values;
  }

}
