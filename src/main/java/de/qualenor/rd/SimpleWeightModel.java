/*
 * Weighs a sample by how closely its value matches the model's foreground mean, using a Gaussian
 * of the difference with the model's foreground standard deviation.
 */
package de.qualenor.rd;

import de.qualenor.rd.condensation.Utility;

public class SimpleWeightModel implements WeightModel
{
    private RootModel model;
    
    public SimpleWeightModel(RootModel model)
    {
        this.model = model;
    }

    @Override
    public double evaluateWeight(RootSample sample)
    {
        return Utility.evaluate_gaussian(model.fgMean - sample.getValue(), model.fgSd);
    }
}
