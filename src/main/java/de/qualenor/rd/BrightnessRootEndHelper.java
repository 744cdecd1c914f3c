/*
 * Judges whether a traced root continues by feeding each iteration's raw weighted mean into a
 * hysteresis threshold, while logging that mean, the mean of all logged values and their
 * difference to the shared ValueContainer.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

public class BrightnessRootEndHelper implements RootEndHelper {
    @Option(initial = 5, range = {1, 100}, desc = "Anzahl der erlaubten Schritte unterhalb der oberen Schwelle")
    protected int hysteresisSteps;
    @Option(initial = 0.3d, desc = "Obere Schwelle")
    protected double hysteresisUpper;
    @Option(initial = 0.1d, desc = "Untere Schwelle")
    protected double hysteresisLower;

    private HysteresisThreshold threshold;
    private ValueContainer values;

    public BrightnessRootEndHelper(Configuration config, ValueContainer values) {
        config.applyTo(this);
        this.values = values;
        this.threshold = new HysteresisThreshold(this.hysteresisSteps, this.hysteresisUpper, this.hysteresisLower);
    }

    @Override
    public boolean isWithinRoot(int iterationNum, RootModel.Iteration iteration) {
        values.add("brightness_wmeanvalue", iteration.weightedMean);

        // Reads back every value stored under this key, so the mean covers all earlier calls on
        // this container plus the value just added.
        double[] wmeans = MathUtil.listToArray(values.get("brightness_wmeanvalue"));

        double mean = MathUtil.mean(wmeans);
        values.add("brightness_wmeanvalue_mean", mean);

        values.add("brightness_wmeanvalue-mean", iteration.weightedMean - mean);

        // The computed mean is only logged; the decision rests on the raw weighted mean alone.
        return this.threshold.passes(iteration.weightedMean);
    }

    @Override
    public boolean isCertain(int iterationNum, RootModel.Iteration iteration) {
        // Certain only while the threshold reports zero counted steps.
        return this.threshold.getStepCount() == 0;
    }
}
