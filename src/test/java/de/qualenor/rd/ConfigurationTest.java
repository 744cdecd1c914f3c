/*
 * Tests of Configuration: the option class list that Configuration.main writes and addDefaults
 * reads, parsing and writing of point lists, namespaced keys that fall back to the general ones,
 * and model constructors that read options and keep their defaults when a value does not parse.
 */
package de.qualenor.rd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void optionListNamesTheClassesWithOptions() throws Exception {
        File list = new File("src/main/resources/optionclasses.txt");
        String committed = Files.toString(list, Charsets.UTF_8);

        // main rewrites the list file in the source tree, so comparing it with the content read
        // just before fails whenever the committed file differs from what main produces.
        Configuration.main(new String[0]);

        String written = Files.toString(list, Charsets.UTF_8);
        assertEquals("the committed option list is out of date", committed, written);
        // Entries are split on "\n" only, so the list is expected to use bare newline separators.
        List<String> classes = Arrays.asList(written.split("\n"));
        assertTrue(classes.contains("de.qualenor.rd.RootModel"));
        assertTrue(classes.contains("de.qualenor.rd.InputRegion"));
        assertFalse(classes.contains("de.qualenor.rd.Root"));

        // addDefaults reads the list
        Configuration config = new Configuration("");
        // addDefaults is expected to fill in the defaults of the classes named in the list, such
        // as 500 particles and "1" for useGaussian.
        config.addDefaults();
        assertEquals("500", config.getProperty("RootModel.particleNum"));
        assertEquals("1", config.getProperty("VectorMotionModel.useGaussian"));
    }

    @Test
    public void pointListsParseAndSerialize() {
        // Spaces around numbers are tolerated, while "5" (no y) and the empty entry between ";;"
        // are dropped and the negative x is kept, which leaves three points.
        List<Point> points = Configuration.parsePointList("1,2; 3 , 4;5;;-6,7");
        assertEquals(Arrays.asList(new Point(1, 2), new Point(3, 4), new Point(-6, 7)), points);
        // Serialization joins each "x,y" pair with "; ", and parsing that output gives back the
        // same points.
        assertEquals("1,2; 3,4; -6,7", Configuration.serializePointList(points));
        assertEquals(points, Configuration.parsePointList(Configuration.serializePointList(points)));
        assertTrue(Configuration.parsePointList(null).isEmpty());
    }

    @Test
    public void namespacesOverrideTheGeneralKeys() {
        Configuration config = new Configuration(
                "InputRegion.startX=0.1\nregion0-InputRegion.startX=0.5\nregion1-InputRegion.startX=0.9\nregion1-overrideLine=1,2;3,4");
        // getNamespace is expected to strip the "region0-" prefix, so the namespaced key shadows
        // the general 0.1.
        Configuration region0 = config.getNamespace("region0");
        assertEquals("0.5", region0.getProperty("InputRegion.startX"));
        // A key under region1 must not leak into region0.
        assertEquals(null, region0.getProperty("overrideLine"));
        assertEquals("1,2;3,4", config.getNamespace("region1").getProperty("overrideLine"));
        // region2 has no keys of its own, so the general value applies.
        assertEquals("0.1", config.getNamespace("region2").getProperty("InputRegion.startX"));
    }

    @Test
    public void optionsAreAppliedWithFallbacksOnBadNumbers() {
        Configuration config = new Configuration("SimpleMotionModel.motionYDist=3\nSimpleMotionModel.motionXSd=abc\n"
                + "VectorMotionModel.useGaussian=0\nVectorMotionModel.motionSpeed=4.5\nRootModel.particleNum=x");
        SimpleMotionModel simple = new SimpleMotionModel(config);
        assertEquals(3, simple.motionYDist);
        // "abc" does not parse, so the field keeps its default of 1.3.
        assertEquals(1.3, simple.motionXSd, 0);

        VectorMotionModel vector = new VectorMotionModel(config);
        assertFalse(vector.useGaussian);
        assertEquals(4.5, vector.motionSpeed, 0);
        // Without the key, useGaussian defaults to true.
        assertTrue(new VectorMotionModel(new Configuration("")).useGaussian);

        // options of a superclass are found under its own name
        DebugRootModel model = new DebugRootModel(config, new java.awt.image.BufferedImage(5, 5, 1), new Point());
        // "x" does not parse, so the default 500 stays; the option is stored under RootModel's
        // name, but DebugRootModel still reads it.
        assertEquals(500, model.particleNum);
        assertTrue(model.useEndHelpers);

        assertEquals(1.0, config.getDouble("InputImage.scale"), 0);
        config.setDouble("InputImage.scale", 0.123456789);
        // setDouble is expected to round to five decimals: 0.123456789 becomes "0.12346".
        assertEquals("0.12346", config.getProperty("InputImage.scale"));
    }
}
