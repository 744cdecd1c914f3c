/*
 * Judges whether tracing is still inside the root from how widely the particles spread
 * horizontally. Each iteration the standard deviation of sample x positions is recorded, the last
 * 120 of these are averaged, and both go to the shared stats container. After the tolerance steps
 * the root continues only while that mean stays below a limit and the negated spread passes a
 * hysteresis threshold.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleSpreadRootEndHelper implements RootEndHelper
{
    @Option(initial = 10, range = {0, 30}, desc = "Toleranzbereich am Wurzelbeginn")
    protected int tolerance;
    
    @Option(initial=3, range={1,100}, desc="Anzahl der erlaubten Schritte unterhalb der oberen Schwelle")
    protected int hysteresisSteps;
    
    @Option(initial=-5, range={-20, 0}, desc="Obere Schwelle")
    protected double hysteresisUpper;
    
    @Option(initial=-7, range={-20, 0}, desc="Untere Schwelle")
    protected double hysteresisLower;
    
    @Option(initial=2, range={0, 30}, desc="Schwelle für Mittelwert der Sampleausbreitung")
    protected double cumulatedSpreadMeanThreshold;
    
    private List<Double> spreads = new ArrayList<>();
    private ValueContainer values;
    private HysteresisThreshold threshold;

    public SampleSpreadRootEndHelper(Configuration config, ValueContainer values)
    {
        config.applyTo(this);
        this.values = values;
        threshold = new HysteresisThreshold(hysteresisSteps, hysteresisUpper, hysteresisLower);
    }

    @Override
    public boolean isWithinRoot(int i, RootModel.Iteration iteration)
    {
        double spread = 0;
        
        List<RootSample> samples = iteration.samples;
        
        double[] posx = new double[samples.size()];
        int count = 0;
        
        for (RootSample s : samples)
        {
            posx[count] = s.getPosition().x;
            count++;
        }
        
        spread = MathUtil.std(posx);
        
        spreads.add(spread);
        
        values.add("+spread_spread", spread);
        
        double[] vx = MathUtil.listToArray(spreads);
        // Keeps at most the last 120 spreads; with 50 recorded the window holds all 50.
        double[] svx = Arrays.copyOfRange(vx, Math.max(0, vx.length - 120), vx.length);
        
        double mean = MathUtil.mean(svx);
        values.add("spread_spreadmean", mean);
        
        // Statistics are recorded even during the first tolerance iterations, so the running mean
        // includes the root's start.
        if (i < tolerance)
        {
            return true;
        }
        
        // The spread is negated to match the negative thresholds: a spread of 6 gives -6, between
        // the default upper -5 and lower -7.
        boolean passes = threshold.passes(-spread);
        return mean < cumulatedSpreadMeanThreshold && passes;
    }

    @Override
    public boolean isCertain(int i, RootModel.Iteration iteration)
    {
        return true;
    }

}
