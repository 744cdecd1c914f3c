package de.qualenor.rd;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Helper to determine root end by brightness value
 *
 */
public class HysteresisThreshold {
    private double lower;
    private double upper;
    private int steps;
    /**
     * Counts calls since the last value at or above upper. Each instance tracks a single sequence
     * of values.
     */
    private int stepCount;

    private NumberFormat nf;

    /**
     * Constructor for Hysteresis thresholding
     *
     * Returns if value is within range for "steps" times in a row. Resets counter when reaching upper
     * threshold.
     *
     * @param steps Number of steps value must stay within range
     * @param upper Upper threshold for reset
     * @param lower Lower threshold for reaching thresholding
     */
    public HysteresisThreshold(int steps, double upper, double lower) {
        this.lower = lower;
        this.upper = upper;
        this.steps = steps;
        this.stepCount = 0;
        this.nf = new DecimalFormat("0.00000");
    }

    public boolean passes(double value) {
        // NaN fails without touching the counter.
        if (Double.isNaN(value)) {
            System.err.println("NaN in HysteresisThreshold.");
            return false;
        }
        // Below lower fails immediately but does not reset the counter.
        if(value < lower) {
            Logging.debug("Lower Threshold: " + nf.format(value) + " < " + nf.format(lower) + " (+" + this.stepCount + ")");
            return false;
        } else if (value < upper) {
            // With steps=3, three values in [lower, upper) pass. The fourth and all later ones
            // fail until a value at or above upper resets the count.
            if (this.stepCount >= steps) {
                Logging.debug("Upper Threshold: " + nf.format(value) + " < " + nf.format(upper) + " (+" + this.stepCount + ")");
                return false;
            } else {
                this.stepCount++;
            }
        } else {
            // A value at or above upper resets the count and passes.
            this.stepCount = 0;
        }
        return true;
    }

    /**
     * @return Lower threshold
     */
    public double getLower() {
        return lower;
    }

    /**
     * @return Upper threshold
     */
    public double getUpper() {
        return upper;
    }

    /**
     * @return Number number of steps within range, resets when upper threshold is reached
     */
    public int getStepCount() {
        return stepCount;
    }
}
