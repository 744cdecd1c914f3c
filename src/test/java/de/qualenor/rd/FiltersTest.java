/*
 * Tests of the window filters on the array {5, 1, 9, 3}, of MathUtil statistics and helpers, and
 * of the step counting of HysteresisThreshold.
 */
package de.qualenor.rd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.qualenor.rd.utils.ColorUtils;
import de.qualenor.rd.utils.MathUtil;

import org.junit.Test;

public class FiltersTest {

    @Test
    public void filtersConsiderOnlyTheValuesInsideTheArray() {
        double[] values = {5, 1, 9, 3};
        // With radius 1, the edge windows hold only two values, for example {5, 1} at index 0 with
        // median (1+5)/2 = 3 and {9, 3} at index 3 with median 6.
        assertArrayEquals(new double[] {3, 5, 3, 6}, Filters.filter(values, Filters.createMedianFilter(1)), 0);
        // Index 2 averages {1, 9, 3} to 13/3, and the edges average two values.
        assertArrayEquals(new double[] {3, 5, 13 / 3.0, 6}, Filters.filter(values, Filters.createMeanFilter(1)), 1e-9);
        // The delta filter gives max minus min of each window: {5,1} gives 4, {5,1,9} gives 8, and
        // {9,3} gives 6.
        assertArrayEquals(new double[] {4, 8, 8, 6}, Filters.filter(values, Filters.createDeltaFilter(1)), 0);
        // A value is kept only where it is the maximum of its window and set to 0 elsewhere: 1 and
        // 3 each have a larger neighbour.
        assertArrayEquals(new double[] {5, 0, 9, 0}, Filters.filter(values, Filters.createNMaxS(1)), 0);
        assertArrayEquals(new double[] {0, 1, 0, 3}, Filters.filter(values, Filters.createNMinS(1)), 0);
        assertArrayEquals(new double[] {2, 8, 4, -18}, Filters.filter(values, Filters.createSobelFilter()), 0);
        // filters apply in order
        assertArrayEquals(new double[] {5, 9, 9, 9},
                Filters.filter(values, Filters.createNMaxS(1), Filters.createLocalMaximumFilter(1)), 0);
    }

    @Test
    public void statisticsOfTheFiltersAndHelpers() {
        // The mean is 5 and the squared deviations sum to 32; 32/8 = 4 with a sqrt of 2, so the
        // divisor is the count, not the count minus one.
        assertEquals(2, MathUtil.std(new double[] {2, 4, 4, 4, 5, 5, 7, 9}), 1e-12);
        assertEquals(0, MathUtil.std(new double[] {7}), 0);
        assertEquals(4.5, MathUtil.median(new double[] {9, 1, 4, 5}), 0);
        // Both bounds are included: indices 1 and 2 give {1, 9}.
        assertArrayEquals(new double[] {1, 9}, MathUtil.subArray(new double[] {5, 1, 9, 3}, 1, 2), 0);
        assertEquals(0.975, MathUtil.phi(1.96), 1e-3);
        // 25.4 / 0.25 = 101.6 dpi.
        assertEquals(101.6, MathUtil.scaleToDpi(0.25), 1e-9);
        assertEquals(0, MathUtil.constrain(-4, 0, 10));
        // The bounds cross here: min(-20, 5) = -20, then max(0, -20) = 0, so the lower bound wins.
        assertEquals(0, MathUtil.constrain(5, 0, -20));
        // as many colors as asked for, also where the number does not divide 360
        assertEquals(7, ColorUtils.getDistinctColors(7, 1f).size());
    }

    @Test
    public void hysteresisAllowsStepsBetweenTheThresholds() {
        // The calls below expect values above 0.5 to pass and reset the step count, values between
        // 0.1 and 0.5 to pass at most twice in a row, and values below 0.1 or NaN to fail.
        HysteresisThreshold t = new HysteresisThreshold(2, 0.5, 0.1);
        assertTrue(t.passes(0.8));
        assertTrue(t.passes(0.3));
        assertTrue(t.passes(0.3));
        assertEquals(2, t.getStepCount());
        assertFalse(t.passes(0.3));
        assertTrue(t.passes(0.9));
        assertEquals(0, t.getStepCount());
        assertFalse(t.passes(0.05));
        assertFalse(t.passes(Double.NaN));
    }
}
