/*
 * Tracing tests on a synthetic image with two bright roots crossing a dark measure line at y=100:
 * finding the line and the start points, per-region override options, repeatable results, tracing
 * guided by a weight map and the rendering of that map, and the Condensation loop run on a toy
 * model with two positions.
 */
package de.qualenor.rd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.qualenor.rd.condensation.AbstractModel;
import de.qualenor.rd.condensation.AbstractSample;
import de.qualenor.rd.condensation.Condensation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TracingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both roots start at y=90, above the measure line, so they cross it. Below the line, LEFT
     * runs about 120 pixels to y=220 and RIGHT about 80 pixels to y=180.
     */
    private static final int[][] LEFT = {{80, 90}, {82, 220}};
    private static final int[][] RIGHT = {{200, 90}, {196, 180}};

    /**
     * The image goes through a PNG file because InputImage is built from a file.
     */
    private InputImage input(String config) throws Exception {
        File file = new File(tmp.getRoot(), "roots.png");
        ImageIO.write(TestSupport.rootImage(LEFT, RIGHT), "png", file);
        return new InputImage(file, new Configuration(config));
    }

    @Test
    public void measureLineAndStartPointsAreFound() {
        BufferedImage image = TestSupport.rootImage(LEFT, RIGHT);
        Line line = new MeasureLineLocator(new Configuration(""), image).locateMeasureLine();
        assertEquals(100, line.start.y, 3);
        assertEquals(100, line.end.y, 3);

        List<Point> starts = new StartLocator(image).locateStarts(line);
        assertEquals(2, starts.size());
        // The roots are drawn 3 pixels wide around x 80..82 and 200..196, so their crossings with
        // the line lie near 81 and 199.
        assertEquals(81, starts.get(0).x, 4);
        assertEquals(199, starts.get(1).x, 4);

        // a measure line a little lighter near its right end gives no start point there
        Graphics2D g = image.createGraphics();
        // The patch (30) is lighter than the line (15) but darker than the background (60), and
        // the start points must stay unchanged.
        g.setColor(new Color(30, 30, 30));
        g.fillRect(285, 97, 15, 6);
        assertEquals(starts, new StartLocator(image).locateStarts(line));
    }

    @Test
    public void overridesAreHonouredAndInvalidOnesIgnored() throws Exception {
        // Both overrides live in the region0 namespace and must replace the located line and start
        // points exactly.
        RootGroup group = new ImageTracer().trace(input(
                "region0-overrideLine = 10,60; 290,62\nregion0-overrideStartpoints = 81,100; 199,101")).groups.get(0);
        assertEquals(new Point(10, 60), group.measureLine.start);
        assertEquals(new Point(290, 62), group.measureLine.end);
        assertEquals(new Point(81, 100), group.roots.get(0).start());
        assertEquals(new Point(199, 101), group.roots.get(1).start());
        // The synthetic image carries no QR code, so the group keeps the NOT FOUND label.
        assertEquals("NOT FOUND", group.label);
        // traced down to the ends of the roots
        assertEquals(120, group.roots.get(0).length, 25);
        // Lengths are expected near 220-100 and 180-100, with 25 pixels of slack.
        assertEquals(80, group.roots.get(1).length, 25);

        // A line with a single point and start points that are not numbers are expected to be
        // ignored, so the located line near y=100 and the two located starts are used.
        group = new ImageTracer().trace(input(
                "region0-overrideLine = 10,60\nregion0-overrideStartpoints = a,b")).groups.get(0);
        assertEquals(100, group.measureLine.start.y, 3);
        assertEquals(2, group.roots.size());
        assertEquals(81, group.roots.get(0).start().x, 4);
    }

    @Test
    public void tracingTheSameImageTwiceGivesTheSameRoots() throws Exception {
        // Two fresh tracers must give identical points, so any random draws during tracing have to
        // repeat from run to run.
        List<Root> first = new ImageTracer().trace(input("")).getAllRoots();
        List<Root> second = new ImageTracer().trace(input("")).getAllRoots();
        assertEquals(2, first.size());
        for (int i = 0; i < first.size(); i++) {
            assertEquals(first.get(i).points, second.get(i).points);
        }
    }

    @Test
    public void weightMapKeepsATracedRootInsideItsBand() {
        int[][] right = {{150, 90}, {210, 260}};
        // Both branches fork from (150,90), one to (90,260) and one to (210,260); only the right
        // branch gets a band in the weight map.
        BufferedImage image = TestSupport.rootImage(new int[][] {{150, 90}, {90, 260}}, right);
        Root band = new Root(new Point(150, 100));
        band.points.add(new Point(210, 260));
        // The map is black except for a white band 15 pixels wide along the right branch, fading
        // out over 10 more pixels on each side.
        BufferedImage weightMap = WeightMapWeightModel.createWeightMap(image, Color.BLACK, Color.WHITE, 15, 10, band);

        Root root = new RootTracer(new Configuration(""), image).traceRoot(new Root(new Point(150, 100)),
                new Point(210, 260), weightMap);
        Line2D branch = new Line2D.Double(right[0][0], right[0][1], right[1][0], right[1][1]);
        assertTrue(root.points.size() > 10);
        for (Point p : root.points) {
            // Every traced point must lie within 8 pixels of the right branch, so the weight map
            // has to keep the tracer off the left branch.
            assertTrue(p.toString(), branch.ptSegDist(p) < 8);
        }
        assertEquals(255, root.end().y, 10);
    }

    @Test
    public void weightMapFadesOutAtTheBandEdge() {
        BufferedImage map = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Root root = new Root(new Point(50, 0));
        root.points.add(new Point(50, 99));
        // The strokes go from step 4 to 0: width 5+2·step with alpha 1-step/5, from width 13 at
        // alpha 0.2 to width 5 at alpha 1. Pixels covered only by the outer strokes get partial
        // white, and x=70 lies beyond the widest half-width of 6.5.
        WeightMapWeightModel.renderWeightMap(map, Color.BLACK, Color.WHITE, 5, 4, root);
        ImageHelper h = new ImageHelper(map);
        assertEquals(1, h.getPixelBrightness(50, 50), 0);
        double edge = h.getPixelBrightness(55, 50);
        assertTrue(edge > 0 && edge < 1);
        assertTrue(h.getPixelBrightness(54, 50) > edge);
        assertEquals(0, h.getPixelBrightness(70, 50), 0);
        // A point outside the image is expected to read as brightness 0.
        assertEquals(0, h.getPixelBrightness(-1, 50), 0);
    }

    /** Samples at position 0 or 1, weighed by their position. */
    private static class Sample extends AbstractSample {
        final int position;

        Sample(int position) {
            this.position = position;
        }
    }

    private static class Model extends AbstractModel<Sample> {
        /**
         * A sample's weight is the entry of this array at its position.
         */
        final double[] weights;
        final int lastIteration;
        int iterations;

        Model(int lastIteration, double... weights) {
            this.lastIteration = lastIteration;
            this.weights = weights;
        }

        public void init() {
            samples = new ArrayList<Sample>();
            // 4000 samples alternate between positions 0 and 1, so the first generation is split
            // evenly.
            for (int i = 0; i < 4000; i++) {
                samples.add(new Sample(i % 2));
            }
        }

        public void obtainObservations() {
        }

        public double evaluateObservationDensity(Sample s) {
            return weights[s.position];
        }

        public Sample predictSamplePosition(Sample base) {
            // Prediction keeps the position, so the shares change only through weighted
            // resampling.
            return new Sample(base.position);
        }

        public void processIteration(int iteration) {
            iterations++;
        }

        public boolean isRunning(int iteration) {
            // Condensation passes 0, 1, … and stops after the first false, so the loop runs
            // lastIteration + 1 times.
            return iteration < lastIteration;
        }

        double share(int position) {
            double n = 0;
            for (Sample s : samples) {
                n += s.position == position ? 1 : 0;
            }
            return n / samples.size();
        }
    }

    @Test
    public void condensationDrawsBasesInProportionToTheirWeight() {
        // lastIteration 1 gives two iterations; position 0 weighs 1 and position 1 weighs 3.
        Model model = new Model(1, 1, 3);
        new Condensation<Sample>(model).run();
        assertEquals(2, model.iterations);
        // even first generation, then three to one
        assertEquals(0.75, model.share(1), 0.03);
        double sum = 0;
        for (Sample s : model.getSamples()) {
            sum += s.getSampleWeight();
        }
        // The last cumulative weight equals the sum of the weights of the final generation.
        assertEquals(sum, model.getLargestCumulProb(), 1e-6);
    }

    @Test
    public void condensationSurvivesAllZeroWeights() {
        // With every weight 0, pickBaseSample falls back to drawing a uniform index, so each base
        // is equally likely.
        Model model = new Model(2, 0, 0);
        new Condensation<Sample>(model).run();
        assertEquals(3, model.iterations);
        assertEquals(4000, model.getSamples().size());
        // The weights sum to 0, so the largest cumulative weight is 0.
        assertEquals(0, model.getLargestCumulProb(), 0);
        // The uniform fallback keeps the even split near one half.
        assertEquals(0.5, model.share(1), 0.05);
    }
}
