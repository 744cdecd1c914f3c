package de.qualenor.rd.condensation;

import java.util.ArrayList;
import java.util.List;

/**
 * The CONDENSATION algorithm (conditional density propagation): each new
 * generation of samples is drawn from the last one in proportion to the
 * weights, moved by the model's prediction and weighed by its observation
 * density.
 */
public class Condensation<S extends AbstractSample> {

  private AbstractModel<S> model;

  public Condensation(AbstractModel<S> model) {
    this.model = model;
  }

  public void run() {
    model.init();
    for (S s : model.samples)
      s.setSampleWeight(1.0 / model.samples.size());
    model.updateCumulProbs();

    int iteration = 0;
    do {
      model.obtainObservations();

      List<S> generation = new ArrayList<>(model.samples.size());
      for (int n=0; n<model.samples.size(); n++) {
        S s = model.predictSamplePosition(pickBaseSample());
        s.setSampleWeight(model.evaluateObservationDensity(s));
        generation.add(s);
      }
      model.samples = generation;
      model.updateCumulProbs();

      model.processIteration(iteration);
    } while (model.isRunning(iteration++));
  }

  /**
   * Draws a sample of the current generation with a probability proportional
   * to its weight; any sample where all weights are 0.
   */
  private S pickBaseSample() {
    double[] cumul = model.cumulProbs;
    double largest = model.getLargestCumulProb();
    if (!(largest > 0))
      return model.samples.get((int) (Utility.uniform_random() * cumul.length));

    // first sample whose cumulative weight is above the draw
    double choice = Utility.uniform_random() * largest;
    int low = 0, high = cumul.length - 1;
    while (low < high) {
      int middle = (low + high) / 2;
      if (cumul[middle] > choice)
        high = middle;
      else
        low = middle + 1;
    }
    return model.samples.get(low);
  }

}
