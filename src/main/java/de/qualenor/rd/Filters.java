package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;

import java.util.List;

/**
 * Convenience filter functions
 */
public class Filters {

    /* Interface for filters */
    public static interface Filter {
        public double filter(double[] values, int index);
    }

    /**
     * Filter a list of values with the given filters, applied in order
     *
     * @param orig list of values to be filtered
     * @param filters list of filters to be applied
     * @return Filter list
     */
    public static List<Double> filter(List<Double> orig, Filter... filters) {
        return MathUtil.arrayToList(filter(MathUtil.listToArray(orig), filters));
    }

    /**
     * Filter an array of values with the given filters, applied in order
     *
     * @param orig Array of values to be filtered
     * @param filters List of filters to be applied
     * @return Filter array
     */
    public static double[] filter(double[] orig, Filter... filters) {
        // The clone means an empty filter list returns a copy, not the caller's array.
        double[] filtered = orig.clone();
        for (Filter f: filters) {
            // Each filter reads the complete output of the previous one, never values from its own
            // pass. Order matters: median then threshold differs from threshold then median.
            filtered = new double[orig.length];
            for (int i = 0; i < orig.length; i++) {
                filtered[i] = f.filter(orig, i);
            }
            orig = filtered;
        }
        return filtered;
    }

    private static double[] getConsidered(double[] values, int index, int radius) {
        // Window from index - radius to index + radius; edges are handled by MathUtil.subArray.
        return MathUtil.subArray(values, index - radius, index + radius);
    }

    /**
     * Median filter with radius size
     *
     * @return Median filter
     */
    public static Filter createMedianFilter(final int radius) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                return MathUtil.median(getConsidered(values, index, radius));
            }
        };
    }

    /**
     * Mean filter with radius size
     *
     * @return Mean filter
     */
    public static Filter createMeanFilter(final int radius) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                return MathUtil.mean(getConsidered(values, index, radius));
            }
        };
    }

    /**
     * Sobel filter
     *
     * @return Sobel filter
     */
    public static Filter createSobelFilter() {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                // Central difference doubled; a missing neighbour at either end counts as 0.
                // [1,3,6] gives [6, 10, -6].
                double multiplier = 2;
                double value = 0;
                if (index > 0) {
                    value += -multiplier * values[index - 1];
                }
                if (index < values.length - 1) {
                    value += multiplier * values[index + 1];
                }
                return value;
            }
        };
    }

    /**
     * Set value to zero if it does not reach given threshold
     *
     * Neglects direction of value
     *
     * @param threshold Threshold to be reached
     * @return Threshold filter
     */
    public static Filter createMinThresholdFilter(final double threshold) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                double v = values[index];
                // Strictly greater: a value equal to the threshold becomes 0, while -5 with
                // threshold 3 is kept.
                if (Math.abs(v) > threshold) {
                    return v;
                }
                return 0;
            }
        };
    }

    /**
     * Differential filter
     *
     * @return Differential filter
     */
    public static Filter createDifferentialFilter() {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                if (index > 0) {
                    // Backward difference; the first element is always 0.
                    return values[index] - values[index - 1];
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Filter to get difference between maximum and minimum
     *
     * @param radius Radius
     * @return Delta filter
     */
    public static Filter createDeltaFilter(final int radius) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                // Range of the window: the sorted ends are its minimum and maximum.
                double[] sorted = MathUtil.sort(getConsidered(values, index, radius));
                double min = sorted[0];
                double max = sorted[sorted.length - 1];
                return (max - min);
            }
        };
    }

    /**
     * Filter to get local maximum within radius
     *
     * @param radius Radius
     * @return Local maximum filter
     */
    public static Filter createLocalMaximumFilter(final int radius) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                double[] considered = getConsidered(values, index, radius);
                return MathUtil.max(considered);
            }
        };
    }

    /**
     * N max supression
     *
     * @param neighborhood Range to check for
     * @return Supression filter
     */
    public static Filter createNMaxS(final int neighborhood) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                double[] considered = getConsidered(values, index, neighborhood);
                // Values tied with the window maximum are kept, so every point of a plateau
                // survives.
                if (values[index] < MathUtil.max(considered)) {
                    return 0;
                }
                return values[index];
            }
        };
    }

    /**
     * N min supression
     *
     * @param neighborhood Range to check for
     * @return Supression filter
     */
    public static Filter createNMinS(final int neighborhood) {
        return new Filter() {
            @Override
            public double filter(double[] values, int index) {
                double[] considered = getConsidered(values, index, neighborhood);
                // Mirror of createNMaxS: values tied with the window minimum are kept.
                if (values[index] > MathUtil.min(considered)) {
                    return 0;
                }
                return values[index];
            }
        };
    }
}
