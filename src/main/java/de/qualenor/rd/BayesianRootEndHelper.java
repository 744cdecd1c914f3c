/*
 * Decides, one iteration at a time, whether a traced root continues by scoring each new weighted
 * mean under two Gaussian brightness models: one fitted to recent weighted means and one fixed
 * background model from RootModel. The two likelihoods and a background prior give a foreground
 * posterior, which is logged and fed to a hysteresis threshold. isWithinRoot must be called once
 * per iteration in order, because it appends to the history, and isCertain only reads the
 * threshold state those calls leave.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BayesianRootEndHelper implements RootEndHelper {
    @Option (initial = 15, range = {0, 30}, desc = "Toleranzbereich am Wurzelbeginn")
    protected int tolerance;

    @Option (initial = 0.995, desc = "A-Priori Wahrscheinlichkeit für Hintergrundpixel")
    protected double bgPrior;

    @Option (initial = 3, range = {1, 100}, desc = "Anzahl der erlaubten Schritte unterhalb der oberen Schwelle")
    protected int hysteresisSteps;

    @Option (initial = 0.4, desc = "Obere Schwelle")
    protected double hysteresisUpper;

    @Option (initial = 0.0001, desc = "Untere Schwelle")
    protected double hysteresisLower;

    @Option (initial = 120, range = {-1, 1000}, desc = "Elemente im gleitenden Mittelwert (-1 nimmt alle Elemente)")
    protected int slidingMeanSize;

    private RootModel model;
    /**
     * Every weighted mean seen so far, including those from the tolerance iterations.
     */
    private List<Double> weightedMeans;
    private HysteresisThreshold threshold;
    private ValueContainer values;


    public BayesianRootEndHelper (Configuration config, RootModel model, ValueContainer values) {
        config.applyTo(this);
        this.model = model;
        this.weightedMeans = new ArrayList<>();
        // Built from the option fields, so it has to come after config.applyTo.
        this.threshold = new HysteresisThreshold(hysteresisSteps, hysteresisUpper, hysteresisLower);
        this.values = values;
    }

    @Override
    public boolean isWithinRoot(int iterationNum, RootModel.Iteration iteration) {
        weightedMeans.add(iteration.weightedMean);

        // The first tolerance iterations count as root without touching the threshold, but their
        // means still enter the history.
        if (iterationNum < tolerance)
            return true;

        double[] weightedMeans = MathUtil.listToArray(this.weightedMeans);

        // With 200 recorded means and size 120 this keeps indices 80 to 199; a size of -1 or 0
        // keeps the whole history.
        if (this.slidingMeanSize > 0)
            weightedMeans = Arrays.copyOfRange(weightedMeans, Math.max(0, weightedMeans.length - this.slidingMeanSize), weightedMeans.length);

        double sd = MathUtil.std(weightedMeans);
        double mean = MathUtil.mean(weightedMeans);

        double value = weightedMeans[weightedMeans.length - 1];

        double fgprob = brightnessProbability(value, mean, sd);
        double bgprob = brightnessProbability(value, model.bgMean, model.bgSd);

        double fgprior = 1.0d - this.bgPrior;    // prior probability to find foreground pixel

        // Bayes' rule: with bgPrior 0.995, fgprob 0.02 and bgprob 0.0001 this gives 0.0001 /
        // (0.0001 + 0.0000995), about 0.50.
        double fgposterior = fgprob * fgprior / (fgprob * fgprior + bgprob * bgPrior);

        values.add("bayes_fgprob", fgprob);
        values.add("bayes_fgposterior", fgposterior);

        return this.threshold.passes(fgposterior);
    }

    @Override
    public boolean isCertain(int iterationNum, RootModel.Iteration iteration) {
        return this.threshold.getStepCount() == 0;
    }

    /**
     * Takes the difference of phi at the two standardized edges of one gray level of width 1/255
     * centred on value, as the Gaussian mass of that bin.
     */
    public static double brightnessProbability(double value, double mean, double sd) {
        double grayScaleLevelRange = 1.0 / 255.0;

        double leftBoundary = value - 0.5 * grayScaleLevelRange;
        double rightBoundary = value + 0.5 * grayScaleLevelRange;

        double upper = MathUtil.phi((mean - leftBoundary) / sd);
        double lower = MathUtil.phi((mean - rightBoundary) / sd);

        return upper - lower;
    }
}
