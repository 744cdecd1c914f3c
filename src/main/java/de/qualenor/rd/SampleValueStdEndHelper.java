/*
 * Ends a root when the sampled values of the particles stop varying. Each iteration the standard
 * deviation of the sample values is recorded and, after the tolerance steps, fed to a hysteresis
 * threshold with defaults 0.01 and 0.0. A result counts as certain only while the threshold's step
 * count is zero.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

public class SampleValueStdEndHelper implements RootEndHelper
{
    @Option(initial = 10, range = { 0, 30 }, desc = "Toleranzbereich am Wurzelbeginn")
    protected int tolerance;

    @Option(initial = 3, range = { 1, 100 }, desc = "Anzahl der erlaubten Schritte unterhalb der oberen Schwelle")
    protected int hysteresisSteps;
    
    @Option(initial = 0.01d, desc = "Obere Schwelle")
    protected double hysteresisUpper;
    
    @Option(initial = 0.00d, desc = "Untere Schwelle")
    protected double hysteresisLower;
    
    private ValueContainer values;
    private HysteresisThreshold threshold;

    public SampleValueStdEndHelper(Configuration config, ValueContainer values)
    {
        config.applyTo(this);
        this.values = values;
        threshold = new HysteresisThreshold(hysteresisSteps, hysteresisUpper, hysteresisLower);
    }

    @Override
    public boolean isWithinRoot(int num, RootModel.Iteration iteration)
    {
        // This local array shadows the stats field, which is why the container is reached through
        // this.values below.
        double[] values = new double[iteration.samples.size()];
        double[] weights = new double[iteration.samples.size()];
        
        for (int i = 0; i < iteration.samples.size(); i++)
        {
            RootSample s = iteration.samples.get(i);
            values[i] = s.getValue();
            weights[i] = s.getSampleWeight();
        }
        
        this.values.add("value_std", MathUtil.std(values));
        // Records 0.2 whenever the value spread is below the upper threshold and 0.0 otherwise, as
        // a marker to plot beside value_std.
        this.values.add("value_threshold", MathUtil.std(values) < hysteresisUpper ? 0.2 : 0.0);

        if(num < tolerance)
        {
            return true;
        }
        
        return threshold.passes(MathUtil.std(values));
    }

    @Override
    public boolean isCertain(int num, RootModel.Iteration iteration)
    {
        return threshold.getStepCount() == 0;
    }
}
