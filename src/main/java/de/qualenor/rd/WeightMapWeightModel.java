package de.qualenor.rd;

import de.qualenor.rd.utils.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * A variation of the SimpleWeightModel which multiplies the weight with the
 * brightness of a weight map at the sample position (white 1, black 0).
 */
public class WeightMapWeightModel extends SimpleWeightModel
{
    private ImageHelper weightMap;

    public WeightMapWeightModel(Configuration config, RootModel model, BufferedImage weightMap)
    {
        super(model);
        this.weightMap = new ImageHelper(weightMap);
    }

    @Override
    public double evaluateWeight(RootSample sample)
    {
        Point p = sample.getPosition();
        return super.evaluateWeight(sample) * weightMap.getPixelBrightness(p.x, p.y);
    }

    /**
     * Creates a weight map of the size of the image, filled with the
     * background, the roots drawn onto it as by {@link #renderWeightMap}.
     */
    public static BufferedImage createWeightMap(BufferedImage image, Color background, Color foreground,
                                                float width, int blurSteps, Root... roots)
    {
        BufferedImage map = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        renderWeightMap(map, background, foreground, width, blurSteps, roots);
        return map;
    }

    /**
     * Fills the map with the background unless it is null, then draws each
     * root in the foreground color, width pixels wide, its edge fading out
     * over blurSteps pixels.
     */
    public static void renderWeightMap(BufferedImage map, Color background, Color foreground,
                                       float width, int blurSteps, Root... roots)
    {
        Graphics2D g = map.createGraphics();
        if (background != null)
        {
            g.setColor(background);
            g.fillRect(0, 0, map.getWidth(), map.getHeight());
        }

        for (Root r : roots)
        {
            int[] xs = new int[r.points.size()];
            int[] ys = new int[r.points.size()];
            for (int i = 0; i < xs.length; i++)
            {
                xs[i] = r.points.get(i).x;
                ys[i] = r.points.get(i).y;
            }

            // widest and faintest first, the root itself last
            for (int step = blurSteps; step >= 0; step--)
            {
                g.setColor(ColorUtils.setAlpha(foreground, 1f - 1f * step / (blurSteps + 1)));
                g.setStroke(new BasicStroke(width + 2 * step, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawPolyline(xs, ys, xs.length);
            }
        }
        g.dispose();
    }
}
