package de.qualenor.rd.condensation;

import java.util.List;

/**
 * The model a {@link Condensation} runs on: it creates the first generation
 * of samples, predicts and weighs the samples of each new generation and
 * decides when the search ends.
 */
public abstract class AbstractModel<S extends AbstractSample> {

  /** The current generation of samples. */
  protected List<S> samples;

  /** Cumulative weights of the current generation. */
  double[] cumulProbs = new double[0];

  /** Fills {@link #samples} with the first generation. */
  public abstract void init();

  /** Called once per iteration, before the new generation is predicted. */
  public abstract void obtainObservations();

  /** Returns the weight of a predicted sample. */
  public abstract double evaluateObservationDensity(S sample);

  /** Returns a new sample predicted from a sample of the last generation. */
  public abstract S predictSamplePosition(S base);

  /** Called after each new generation has been weighed. */
  public abstract void processIteration(int iteration);

  /** Returns whether the search goes on after the given iteration. */
  public abstract boolean isRunning(int iteration);

  public List<S> getSamples() { return samples; }

  /** Returns the largest cumulative weight, that is the sum of all weights of the current generation. */
  public double getLargestCumulProb() {
    return cumulProbs.length > 0 ? cumulProbs[cumulProbs.length-1] : 0;
  }

  /** Computes the cumulative weights of the current generation. */
  void updateCumulProbs() {
    cumulProbs = new double[samples.size()];
    double sum = 0;
    for (int n=0; n<cumulProbs.length; n++) {
      sum += samples.get(n).getSampleWeight();
      cumulProbs[n] = sum;
    }
  }

}
