package de.qualenor.rd;

import java.awt.Graphics2D;

/**
 * A root renderer visualizes a given found root.
 */
public interface RootRenderer {

  /**
   * Renders a root onto a given canvas.
   *
   * @param g Graphics context and canvas to render the root onto.
   * @param r Root to visualize.
   * @param count Number of the root within the total number of roots in
   * the image region. May be used for coloring.
   */
  public void renderRoot(Graphics2D g, Root r, int count);
}
