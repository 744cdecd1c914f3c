package de.qualenor.rd;

/**
 * In the context of sequential Monte Carlo methods, a weight model rates how
 * well a predicted sample matches the observation at its position.
 */
public interface WeightModel {

  /**
   * @param sample A sample of the new population, its value already set.
   * @return The weight of the sample, 0 or more.
   */
  public double evaluateWeight(RootSample sample);
}
