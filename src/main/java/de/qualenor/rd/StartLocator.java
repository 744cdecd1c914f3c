/*
 * Finds root start points along a measuring line. Brightness is sampled at each x of the line, a
 * Sobel filter turns it into a gradient profile, and each gradient peak followed within 20 samples
 * by a much lower trough yields the midpoint between them, mapped back onto the line. The
 * intermediate profiles and chosen boundaries go into a stats container for display. A
 * local-maximum search on the raw brightness is kept as an alternative, and the overlay draws
 * nothing.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartLocator implements ImageOverlay
{
    private ImageHelper helper;
    
    private ValueContainer values = new ValueContainer();

    public StartLocator(BufferedImage img)
    {
        setImage(img);
    }

    public void setImage(BufferedImage image)
    {
        this.helper = new ImageHelper(image, ImageHelper.GREEN);
    }

    public List<Point> locateStarts(Line measureLine)
    {
        // Grauwertverlauf entlang der Messlinie auslesen
        double[] measurelinevalues = new double[measureLine.end.x - measureLine.start.x];
        // One value per x from start.x inclusive to end.x exclusive; a right-to-left line gives a
        // negative array size.
        for (int x = measureLine.start.x; x < measureLine.end.x; x++)
        {
            Point p = measureLine.getPoint(x);

            measurelinevalues[x - measureLine.start.x] = helper.getMeanBrightness(x, p.y, ImageHelper.ALL, 2);
        }

        values.set("+measurelinevalues", MathUtil.arrayToList(measurelinevalues));

        List<Point> points = findStartPoints_SobelIntersections(measureLine, measurelinevalues);

        Logging.info("Found " + points.size() + " start points.");
        return points;
    }

    protected List<Point> findStartPoints_SobelIntersections(Line measureLine, double[] measurelinevalues)
    {
        double[] sobelvalues = Filters.filter(measurelinevalues, Filters.createSobelFilter());

        values.set("+measurelinesobel", MathUtil.arrayToList(sobelvalues));

        double std = MathUtil.std(sobelvalues);
        // Only positions where this suppressed profile is nonzero are treated as candidate left
        // boundaries below.
        double[] sobelnmaxs = Filters.filter(sobelvalues, Filters.createNMaxS(20));

        List<Integer> positions = new ArrayList<>();

        for (int i = 0; i < sobelvalues.length; i++) // Nullen überspringen
        {
            if (sobelnmaxs[i] != 0)
            {
                int leftBoundary = i;
                int rightBoundary = leftBoundary;

                // Scans the next 20 samples, i included, for the lowest Sobel value, which becomes
                // the right boundary.
                for (int j = i; j < Math.min(sobelvalues.length, i + 20); j++)
                {
                    if (sobelvalues[j] < sobelvalues[rightBoundary])
                    {
                        rightBoundary = j;
                    }
                }

                // Keeps a candidate only if neither boundary touches an array end and the drop
                // exceeds twice the profile's standard deviation; std 3, peak 10, trough 2 gives 8
                // > 6, so it is kept.
                if (leftBoundary > 0 && rightBoundary < sobelvalues.length - 1 && sobelvalues[leftBoundary] - sobelvalues[rightBoundary] > 2 * std)
                {
                    values.add("|measurelinenmaxs", (double) leftBoundary);
                    values.add("|measurelinenmins", (double) rightBoundary);

                    // Integer division rounds the midpoint down: boundaries 40 and 47 give 40 + 3
                    // = 43.
                    int pos = (rightBoundary - leftBoundary) / 2 + leftBoundary;
                    positions.add(pos);
                }
            }
        }

        List<Point> peaks = new ArrayList<>();

        for (Integer pos : positions)
        {
            // Index 0 of the profile corresponds to measureLine.start.x, so the offset is added
            // back.
            int realX = pos + measureLine.start.x;
            peaks.add(measureLine.getPoint(realX));
        }

        return peaks;
    }

    @SuppressWarnings("unused")
    protected List<Point> findStartPoints_LocalMaximum(Line measureLine, double[] measurelinevalues)
    {
        List<Point> peaks = new ArrayList<>();

        // Window radius grows with image width but is at least 5: a 1300-pixel-wide image gives
        // 10.
        int radius = (int) Math.max(helper.getWidth() / 130.0, 5);
        double importance = 0.7 * MathUtil.std(measurelinevalues);

        for (int i = 0; i < measurelinevalues.length; i++)
        {
            int realX = i + measureLine.start.x;

            if (isLocalMaximum(i, measurelinevalues, radius, importance))
            {
                peaks.add(measureLine.getPoint(realX));
            }
        }

        return peaks;
    }

    private boolean isLocalMaximum(int i, double[] measurelinevalues, int radius, double importance)
    {
        int start = Math.max(0, i - radius);
        int end = Math.min(measurelinevalues.length - 1, i + radius);

        // The copied window runs from start up to but not including end.
        double[] considered = Arrays.copyOfRange(measurelinevalues, start, end);
        Arrays.sort(considered);
        double min = considered[0];
        double max = considered[considered.length - 1];

        // A point counts when the window's range exceeds the importance and no value in the window
        // is larger than the point itself.
        if (max - min > importance && max <= measurelinevalues[i])
        {
            return true;
        }

        return false;
    }

    @Override
    public void renderImageOverlay(Graphics2D g)
    {

    }

    public ValueContainer getStats()
    {
        return values;
    }

}
