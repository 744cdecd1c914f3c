package de.qualenor.rd.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.special.Erf;

/**
 * Statistics and conversions on arrays of values.
 */
public class MathUtil {

    /** Millimetres per inch. */
    private static final double MM_PER_INCH = 25.4;

    /**
     * An empty array gives 0 / 0, which is NaN.
     */
    public static double mean(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum / values.length;
    }

    /** The population standard deviation, 0 for a single value. */
    public static double std(double[] values) {
        // Divides by n, not n - 1: {2, 4, 4, 4, 5, 5, 7, 9} has mean 5 and variance 4, so the
        // result is 2.
        double mean = mean(values);
        double sum = 0;
        for (double v : values) {
            sum += (v - mean) * (v - mean);
        }
        return Math.sqrt(sum / values.length);
    }

    public static double median(double[] values) {
        double[] sorted = sort(values);
        // An empty array throws, because the even branch reads index -1.
        int middle = sorted.length / 2;
        if (sorted.length % 2 == 0) {
            // With an even count the two middle values are averaged: {9, 1, 4, 5} sorts to {1, 4,
            // 5, 9} and gives 4.5.
            return (sorted[middle - 1] + sorted[middle]) / 2;
        }
        return sorted[middle];
    }

    public static double max(double[] values) {
        // An empty array gives negative infinity, and any NaN value makes the result NaN.
        double max = Double.NEGATIVE_INFINITY;
        for (double v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    public static double min(double... values) {
        // An empty call gives positive infinity, and any NaN value makes the result NaN.
        double min = Double.POSITIVE_INFINITY;
        for (double v : values) {
            min = Math.min(min, v);
        }
        return min;
    }

    /** Returns a sorted copy of the values. */
    public static double[] sort(double[] values) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted;
    }

    /** Returns the values from index "from" to index "to", both included, clipped to the array. */
    public static double[] subArray(double[] values, int from, int to) {
        // The start is held within 0 to length. The end is to + 1, held within start to length, so
        // bad bounds give an empty array instead of throwing. From 1 to 2 of {5, 1, 9, 3} gives
        // {1, 9}.
        int start = Math.min(values.length, Math.max(0, from));
        return Arrays.copyOfRange(values, start, Math.max(start, Math.min(values.length - 1, to) + 1));
    }

    public static List<Double> arrayToList(double[] values) {
        List<Double> list = new ArrayList<Double>(values.length);
        for (double v : values) {
            list.add(v);
        }
        return list;
    }

    public static double[] listToArray(List<Double> values) {
        double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element throws when it is unboxed.
            array[i] = values.get(i);
        }
        return array;
    }

    /** Holds the value within the bounds; the lower bound wins where they cross. */
    public static int constrain(int value, int min, int max) {
        // constrain(5, 0, -20) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    /** The cumulative distribution function of the standard normal distribution. */
    public static double phi(double x) {
        // phi(1.96) is about 0.975.
        return 0.5 * (1 + Erf.erf(x / Math.sqrt(2)));
    }

    /** Converts a scale in millimetres per pixel to dots per inch. */
    public static double scaleToDpi(double scale) {
        // A scale of 0.25 mm per pixel gives 25.4 / 0.25 = 101.6 dpi. A scale of 0 gives infinity.
        return MM_PER_INCH / scale;
    }

}
