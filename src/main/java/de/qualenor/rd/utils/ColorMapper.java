package de.qualenor.rd.utils;

import java.awt.Color;

/**
 * Simple interface for storing continuous (or semi-continuous) values to colors.
 */
public interface ColorMapper {

    /**
     * Converting continuous values between 0 and 1 to colors
     */
    Color map(double p);

    /**
     * Fetch a color by position. There is no interpolation done, so this just yields one of the
     * colors provided.
     * <p>
     * The passed position is wrapped by the number of colors associated with this color mapper
     * (i.e., the color at position 0 is returned if 0, size, 2*size, 3*size, ... is passed).
     */
    Color get(int position);

    /**
     * Number of colors associated with this mapper.
     */
    int size();

}
