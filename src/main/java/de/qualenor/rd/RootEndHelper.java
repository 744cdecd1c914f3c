package de.qualenor.rd;

/**
 * A helper exposes methods that are related for identifying the end of
 * a root for a given set of samples.
 */
public interface RootEndHelper {

  /**
   * @param iterationNum The number of the current iteration.
   * @param iteration Some useful data about the current state if the running
   * search. This data is also provided to the method processIteration().
   * @return True if a root sample has been found in the current iteration,
   * false otherwise. Usually it is wise to check for the false case (that is
   * no root candidate found) since this may indicate that the search now reached the
   * endpoint of the root.
   */
  public boolean isWithinRoot(int iterationNum, RootModel.Iteration iteration);

  /**
   * Returns whether for this iteration the search for the root is certain
   * to determine that the root seems to be at an end.
   */
  public boolean isCertain(int iterationNum, RootModel.Iteration iteration);

}
