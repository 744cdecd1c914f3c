package de.qualenor.rd;

/**
 * Interface for gray filters
 *
 */
public interface GrayFilter {
    /**
     * Determine gray level considering neighborhood
     *
     * @param helper ImageHelper containing the image
     * @param x x coordinates
     * @param y y coordinates
     * @param radius Radius to be considered
     * @return Filtered value
     */
    public double filter(ImageHelper helper, int x, int y, int radius);
}
