package de.qualenor.rd.condensation;

/**
 * A sample (particle) of the CONDENSATION algorithm, carrying its weight.
 */
public abstract class AbstractSample {

  /** Weight of the sample, the observation density at its position. */
  private double sampleWeight;

  public double getSampleWeight() { return sampleWeight; }

  public void setSampleWeight(double sampleWeight) { this.sampleWeight = sampleWeight; }

}
