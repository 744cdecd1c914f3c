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
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An image overlay which is used to draw the results (that are roots)
 * in a result or intermediate result image.
 */
public class ResultImageOverlay implements ImageOverlay {

  /** Horizontal margin of the label box. */
  public static final int MARGIN = 5;

  /** Roots that are too short will be declared invalid. */
  public static final int MIN_LENGTH = 50;

  /** Roots that are too long will be declared invalid. */
  public static final int MAX_LENGTH = 2000;

  /** Maximum offset of the distance lines below the measure line. */
  public static final int DISTLINE_OFFSET = 400;

  private ImageResult result;

  private RootRenderer rootRenderer;

  public ResultImageOverlay() {
    this.rootRenderer = new SimpleRootRenderer();
  }

  /** Creates an overlay that converts the given ImageResult to overlays. */
  public ResultImageOverlay(ImageResult result) {
    this();
    setResult(result);
  }

  /** Creates an overlay that converts the given Root to overlays. */
  public ResultImageOverlay(Root root) {
    this();
    RootGroup group = new RootGroup(0);
    group.roots.add(root);
    ImageResult result = new ImageResult();
    result.groups.add(group);
    setResult(result);
  }

  public void setRootRenderer(RootRenderer rootRenderer) { this.rootRenderer = rootRenderer; }

  public void setResult(ImageResult result) {
    this.result = result;
  }

  /**
   * Provides basic statistical attributes of the roots of the current result.
   *
   * Those attributes include:
   * - +Lengths: A leading 0 followed by all root lengths
   * - Lengths sorted: A sorted version of "+Lengths"
   */
  public ValueContainer getStats() {
    List<Root> roots = result.getAllRoots();

    ValueContainer values = new ValueContainer();
    String label = "+Lengths";
    // The leading 0 is also part of the sorted copy below.
    values.add(label, 0.0);
    for (int i=0; i<roots.size(); i++) {
      values.add(label, roots.get(i).length);
    }
    // The list is copied so that "+Lengths" keeps its original order after sorting.
    List<Double> sorted = new ArrayList<>(values.get(label));
    Collections.sort(sorted);
    values.set("Lengths sorted", sorted);

    return values;
  }

  @Override
  public void renderImageOverlay(Graphics2D g) {
    if (result != null) {
      for (RootGroup group : result.groups) {
        drawInfo(g, group.measureLine, group.roots, group.label);
      }
    }
  }

  public void drawInfo(Graphics2D graphics, Line measureLine, List<Root> roots, String label) {
    // draw label box
    if (label!=null && measureLine != null) {
      int x = measureLine.start.x, y = measureLine.start.y;
      // A copy of the context keeps font and color changes from reaching the caller; it is
      // disposed after drawing.
      Graphics2D g = (Graphics2D) graphics.create();

      g.setFont(g.getFont().deriveFont(12.0f));
      FontMetrics fm = g.getFontMetrics();
      Rectangle bounds = fm.getStringBounds(label, g).getBounds();

      Color fill = ColorUtils.addAlpha(Color.WHITE, .6f),
            text = ColorUtils.addAlpha(Color.BLACK, .8f);
      if (label.equals(LabelScanner.NOT_FOUND)) {
        fill = ColorUtils.addAlpha(Color.RED, .4f);
        text = ColorUtils.addAlpha(Color.WHITE, .7f);
      }

      g.setColor(fill);
      g.fillRect(x+MARGIN, y-bounds.height-15, bounds.width+10, bounds.height+10);
      g.setColor(text);
      // bounds.height + bounds.y is the descent, so the text bottom sits 10 px above the measure
      // line start.
      g.drawString(label, x+10, y-10-(bounds.height+bounds.y));
      g.dispose();
    }
    if (measureLine != null) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setColor(Color.RED);
      g.drawLine(measureLine.start.x, measureLine.start.y, measureLine.end.x, measureLine.end.y);
      g.setColor(new Color(1f, 1f, 1f, 0.15f));
      ArrayList<Integer> steps = new ArrayList<Integer>()
      {{ add(10); add(50); add(100); }};
      // The three passes draw lines every 10, 50 and 100 px down to 400 px. Shared offsets such as
      // 100 are drawn three times, so the translucent white gets stronger there.
      while (steps.size() > 0) {
        int offset = 0;
        int step = steps.remove(0);
        while (offset < DISTLINE_OFFSET) {
          offset += step;
          g.drawLine(measureLine.start.x, measureLine.start.y + offset,
                     measureLine.end.x, measureLine.end.y + offset);
        }
      }
      g.dispose();
    }

    // draw roots
    int count = 0;
    if (roots != null) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setFont(g.getFont().deriveFont(12.0f));

      double[] lengths = new double[roots.size()];
      for (int i=0; i<roots.size(); i++)
        lengths[i] = roots.get(i).length;
      double mean = MathUtil.mean(lengths), sd = MathUtil.std(lengths);

      // min and max distances for the length of a valid root
      double lowerThreshold = Math.max(MIN_LENGTH, mean-2*sd);
      double upperThreshold = Math.min(MAX_LENGTH, mean+2*sd);
      int radius = 20;

      for (Root r : roots) {
        // count is 1-based when handed to the renderer.
        count++;
        // draw the root itself using the currently installed root renderer
        rootRenderer.renderRoot(g, r, count);

        // draw warning circle for questionable results
        Point start = r.start();
        if (r.length < lowerThreshold || r.length > upperThreshold) {
          g.setColor(Style.ROOT_WARN_MARKER_COLOR);
          g.setStroke(new BasicStroke(6));
          g.drawOval(start.x-radius, start.y-radius, 2*radius, 2*radius);
        }
      }

      // draw label and root info rotated along each root
      g.setColor(ColorUtils.setAlpha(Color.WHITE, 0.8f));
      // After rotating by -90°, (-start.y+30, start.x+10) lands 30 px above and 10 px right of the
      // root start, and the text runs upward.
      g.rotate(Math.toRadians(-90));
      for (Root root : roots) {
        Point start = root.start();
        g.drawString((label != null ? label + " " : "") + root.toString(),
                    -start.y + 30, start.x + 10);
      }

      g.dispose();
    }
  }

}
