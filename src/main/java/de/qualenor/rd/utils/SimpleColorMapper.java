/*
 * Backs a color mapper with a fixed color array, picking entries by scaled fraction or wrapped
 * index without blending colors.
 */
package de.qualenor.rd.utils;

import java.awt.Color;

/**
 * Simple immutable version of color mapper.
 */
public class SimpleColorMapper implements ColorMapper {

    private Color[] colors;

    public SimpleColorMapper(Color[] colors) {
        this.colors = colors;
    }

    @Override
    public Color map(double p) {
        // Truncates p times the last index; with four colors, p = 0.5 gives 1.5, so index 1.
        return colors[(int) (p * (colors.length - 1))];
    }

    @Override
    public Color get(int color) {
        return colors[color % colors.length];
    }

    @Override
    public int size() {
        return colors.length;
    }

}
