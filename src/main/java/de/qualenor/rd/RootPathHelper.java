package de.qualenor.rd;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A path helper is used in the resulting root model to find a path of
 * particles from the starting point to the end point.
 */
public interface RootPathHelper {

  /**
   * Adds a new set of particles to the list of available particle chains.
   *
   * @param samples New particle positions for root candidacy investigations.
   */
  public void addIteration(List<RootSample> samples);

  /**
   * Returns the suggested root path.
   */
  public Root findRoot();

  /** For visualization, show internal information about this and all
   *  previous iterations. */
  public void drawInfo(BufferedImage img);

  /**
   * Called when the model decides that the current iteration can represent
   * the end of the running root search. In case multiple candidates have
   * been found, a path helper must decide the final end node on its own.
   */
  public void setEndNodeCandidate();

}
