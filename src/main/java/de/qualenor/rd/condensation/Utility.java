package de.qualenor.rd.condensation;

import java.util.Random;

/**
 * Random numbers and densities, named as in the classic C code of the
 * CONDENSATION algorithm.
 */
public class Utility {

  private static final long SEED = 1;

  private static Random random = new Random(SEED);

  /** Resets the shared generator, so that the same input gives the same samples. */
  public static void init_random() {
    random.setSeed(SEED);
  }

  /** A uniform draw from [0, 1). */
  static double uniform_random() {
    return random.nextDouble();
  }

  /** A draw from the standard normal distribution. */
  public static double gaussian_random() {
    return random.nextGaussian();
  }

  /** The density at val of the normal distribution with mean 0 and the given sigma. */
  public static double evaluate_gaussian(double val, double sigma) {
    return Math.exp(-0.5 * (val * val) / (sigma * sigma)) / (Math.sqrt(2 * Math.PI) * sigma);
  }

}
