package de.qualenor.rd.utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Handling colors in Swing on a level that isn't already provided.
 */
public class ColorUtils {

    /**
     * A fully transparent color.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Parses the CSS-style color representations (e.g. "#rrggbb" or "#rrggbbaa").
     */
    public static Color parseColor(String repr) {

        Color color = null;

        if (repr != null && !repr.isEmpty()) {

            try {

                // Replacing '#' with a space and trimming drops a leading marker and surrounding
                // whitespace; fewer than six digits end in the caught
                // StringIndexOutOfBoundsException below.
                String tmp = repr.replace('#', ' ').trim();
                if (tmp.length() == 6) {
                    // Six digits mean fully opaque, so alpha "ff" is appended.
                    tmp += "ff";
                }

                // Moves the trailing alpha pair to the front because Color expects 0xAARRGGBB,
                // e.g. "ff000080" becomes "80ff0000", half-transparent red.
                tmp = tmp.substring(6) + tmp.substring(0, 6);
                // Parsed as long because eight hex digits can exceed Integer.MAX_VALUE; the cast
                // keeps the low 32 bits, e.g. 0x80ff0000 becomes a negative int with the same
                // bits.
                color = new Color((int) Long.parseLong(tmp, 16), true);

            }
            catch (NullPointerException e1) {
            }
            catch (NumberFormatException | StringIndexOutOfBoundsException e2) {
                System.err.println("Incorrectly formatted color #" + repr);
            }
        }

        // Null for null, empty or malformed input; only malformed input is reported.
        return color;

    }

    /**
     * Returns the CSS-like representation "#rrggbb", or "#rrggbbaa" when required.
     */
    public static String toString(Color c) {

        StringBuffer repr = new StringBuffer("#");
        float[] components = c.getColorComponents(null);

        for (int i = 0; i < components.length; i++) {
            // Components are floats from 0 to 1 in the color's own color space, scaled and rounded
            // to 0..255.
            int value = (int) Math.round(components[i] * 255.0);
            appendColorComponent(repr, value);
        }

        int alpha = c.getAlpha();
        // Alpha is written only when not fully opaque, so opaque colors come out as six digits and
        // parse back the same.
        if (alpha != 255) {
            appendColorComponent(repr, alpha);
        }

        return repr.toString();

    }

    /** Appending color component in hex, adding leading zeroes as required */
    private static void appendColorComponent(StringBuffer b, int value) {
        String cRepr = Integer.toHexString(value);
        // Pads single-digit values, e.g. 10 gives "a" and is written as "0a".
        if (cRepr.length() == 1) {
            b.append("0");
        }
        b.append(cRepr);
    }

    /**
     * Converting CSS-style color representations into color instances. Returns an array with a
     * length of the input.
     */
    public static Color[] convertColorReprs(String[] reprs) {

        Color[] colors = new Color[reprs.length];
        for (int i = 0; i < reprs.length; i++) {
            colors[i] = parseColor(reprs[i]);
        }

        return colors;

    }

    /**
     * Creates a list of distinct colors, with the specified number of entries and alpha.
     */
    public static List<Color> getDistinctColors(int num, float alpha) {

        // The fixed seed makes every call return the same colors, so a shorter list is always a
        // prefix of a longer one.
        Random random = new Random(0);
        List<Color> list = new ArrayList<Color>();
        if (num < 1) {
            return list;
        }

        for (int i = 0; i < num; i++) {

            Color c = getColor(alpha, random.nextFloat());
            list.add(c);

            // Caps the result at 501 entries whatever num is.
            if (list.size() > 500) {
                break;
            }

        }

        return list;

    }

    /**
     * Gets a color for the specified alpha value and 0.0-1.0 colorvalue.
     */
    public static Color getColor(float alpha, float v) {

        // Maps v from 0..1 onto hues 0.2..1.0, e.g. v = 0 gives hue 0.2 and v = 1 gives hue 1.0,
        // at full saturation and brightness.
        int rgb = Color.HSBtoRGB((float) (v * 0.8 + 0.2), 1f, 1f);
        rgb = addAlpha(alpha, rgb);
        return new Color(rgb, true);

    }

    /**
     * Sets the alpha component, which ranges from 0.0 (transparent) to 1.0 (opaque).
     */
    private static int addAlpha(float alpha, int rgb) {
        // Clears any existing alpha before setting the new one; alpha * 255 is truncated, e.g. 0.5
        // gives 127 (0x7f).
        rgb = (rgb & 0x00ffffff) | ((int) (alpha * 255) << 24);
        return rgb;
    }

    /**
     * Strips off the alpha information and returns a fully opaque variant of the color.
     */
    public static Color stripAlpha(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Scales the alpha of the supplied color by the supplied factor.
     */
    public static Color addAlpha(Color color, float alpha) {
        // Multiplies rather than replaces: opaque green with 0.5 gets 127, while a color already
        // at 0.5 drops to about 0.25.
        return setAlpha(color, getAlpha(color) * alpha);
    }

    /**
     * Sets the alpha of a color.
     */
    public static Color setAlpha(Color color, float alpha) {
        // An alpha outside 0..1 gives a value outside 0..255, which the Color constructor rejects
        // with IllegalArgumentException.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (alpha * 255));
    }

    /**
     * Gets the pure alpha value of the component as 0.0-1.0.
     */
    public static float getAlpha(Color color) {
        return color.getAlpha() / 255f;
    }

    /**
     * Packs three float rgb values into an integer.
     */
    public static int pack(float r, float g, float b) {
        return new Color(r, g, b).getRGB();
    }

    /**
     * Packs the given color string, {@link #toString(Color)}.
     */
    public static int pack(String string) {
        // parseColor returns null for bad input, which makes this throw NullPointerException.
        return parseColor(string).getRGB();
    }

    /**
     * Gets a logarithmic color.
     */
    public static Color getLogColor(float alpha, float x, float a, float b) {
        // Normalizes x on a log scale between a and b, e.g. a = 1, b = 100, x = 10 gives 0.5; all
        // three must be positive and a must differ from b.
        float c = (float) ((Math.log(x) - Math.log(a)) / (Math.log(b) - Math.log(a)));
        return getColor(alpha, c);
    }

    /**
     * Creates a color mapper by reading colors from a supplied image: The color at position x from
     * the first row of the image represents the position x in the color map.
     */
    public static ColorMapper createMapper(BufferedImage palette) {

        Color[] values = new Color[palette.getWidth()];

        for (int i = 0; i < values.length; i++) {
            // Only row 0 is read, and Color(int) drops the alpha, so every entry is opaque and the
            // image width sets the color count.
            values[i] = new Color(palette.getRGB(i, 0));
        }

        return createMapper(values);

    }

    /**
     * Creates a new color mapper from a comma-separated list of CSS representations (e.g,
     * "#ff0000,#ffff00").
     * <p>
     * If the supplied string is null or empty, there are 0 colors representable in the returned
     * mapper.
     */
    public static ColorMapper createMapper(String reprs) {
        
        // Null or empty input gives a mapper with zero colors.
        if(reprs == null || reprs.isEmpty()) {
            return createMapper(new Color[0]);
        }
        else {
            // Whitespace around entries is harmless because parseColor trims each one.
            return createMapper(reprs.split(","));
        }
        
    }

    /**
     * Creates a new color mapper from a list of CSS representations (like {"#ff0000", "#ffff00"}).
     */
    public static ColorMapper createMapper(String[] reprs) {
        // Malformed entries end up as null elements in the mapper.
        return createMapper(convertColorReprs(reprs));
    }

    /**
     * Creates a new color mapper from the supplied colors.
     */
    public static ColorMapper createMapper(Color[] colors) {
        return new SimpleColorMapper(colors);
    }
    
}
