package de.qualenor.rd.ui;

import de.qualenor.rd.ImageHelper;
import de.qualenor.rd.utils.ColorUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Contains a variety of style-related constants for UI elements.
 */
public class Style {

    /**
     * The color associated with "listening rectangles", i.e. overlays of rectangular regions
     * messaging they are associated with a specific setting or mode.
     */
    public static final Color INPUTINFO_REGION_COLOR = ColorUtils.setAlpha(Color.GREEN, 0.5f);

    /**
     * Color used to indicate the scale of measurements/brain (text)
     */
    public static final Color SCALE_INDICATOR_COLOR = ColorUtils.addAlpha(Color.RED, 0.5f);

    /**
     * Background color of popups (tooltips etc)
     */
    public static final Color POPUP_BACKGROUND_COLOR = ColorUtils.setAlpha(Color.DARK_GRAY, .95f);

    /**
     * Text color used in popups (tooltips etc)
     */
    public static final Color POPUP_TEXT_COLOR = ColorUtils.parseColor("#eeeeee");

    /**
     * Border color usedin popups (tooltips etc)
     */
    public static final Color POPUP_BORDER_COLOR = Color.GRAY;

    /**
     * Color used to mark the root position
     */
    public static final Color ROOT_MARKER_COLOR = Color.RED;

    /**
     * Fill color used to mark the root position
     */
    public static final Color ROOT_MARKER_FILLCOLOR = ColorUtils.addAlpha(ROOT_MARKER_COLOR, 0.4f);

    /**
     * Color used to render the path to root
     */
    public static final Color ROOT_PATH_COLOR = Color.YELLOW;

    /**
     * Color used to mark unconnected root position (orange!)
     */
    public static final Color ROOT_WARN_MARKER_COLOR = ColorUtils
            .setAlpha(new Color(255, 127, 0), 0.5f);

    /**
     * Used described regions in setup
     */
    public static final Color SETUP_REGION_COLOR = Color.GREEN;

    /**
     * Color of the legend on top (like the "Head" or "Trigger" headers of the setup regions)
     */
    public static final Color SETUP_LEGEND_COLOR = SETUP_REGION_COLOR;

    /**
     * Color of the labeled regions
     */
    public static final Color SETUP_LABELREGION_COLOR = ColorUtils.addAlpha(SETUP_REGION_COLOR, .2f);

    /**
     * Color of text in tables/trees and the like (non-disabled)
     */
    public static final Color TABLE_FG = Color.BLACK;

    /**
     * Color of text in tables/trees and the like (disabled)
     */
    public static final Color TABLE_FADED_FG = ColorUtils.parseColor("#999999");

    /**
     * Color to highlight table values (tree branches) with warnings
     */
    public static final Color TABLE_WARN_BG = ColorUtils.parseColor("#ffbfbf");

    /**
     * Color to highlight table values (tree branches) with warnings (selected state)
     */
    public static final Color TABLE_WARN_BG_SELECTED = ColorUtils.parseColor("#8a5564");

    /**
     * Color of grid lines in tables
     */
    public static final Color TABLE_GRID_COLOR = ColorUtils.parseColor("#eeeeee");

    /**
     * Default font to use in tables and the like
     */
    public static final Font TABLE_FONT = new Font("Dialog", Font.PLAIN, 11);

    /**
     * Font used by legend in setup regions (like the "Head" or "Trigger" headers)
     */
    public static final Font SETUP_LEGEND_FONT = new Font("Dialog", Font.BOLD, 16);

    /**
     * Border used for cells in tables and the like
     */
    public static final Border TABLE_CELLBORDER = new EmptyBorder(4, 2, 4, 2);

    /**
     * Custom cursor to indicate precise positioning ops
     */
    public static Cursor PRECISE_CURSOR = loadCursor("/cursor.png", 15, 15, new Cursor(
            Cursor.CROSSHAIR_CURSOR));

    /**
     * Cursor to indicate navigation by mouse dragging
     */
    public static Cursor DRAG_CURSOR = new Cursor(Cursor.HAND_CURSOR);

    /**
     * "auto" mode
     */
    public static Icon AUTO_MODE_ICON = loadIcon("/mode_auto.png");

    /**
     * "semimanual" mode
     */
    public static Icon SEMIMANUAL_MODE_ICON = loadIcon("/mode_semi.png");

    /**
     * "manual" mode
     */
    public static Icon MANUAL_MODE_ICON = loadIcon("/mode_manual.png");

    /**
     * Icon used for "trace" mode
     */
    public static Icon TRACE_MODE_ICON = loadIcon("/mode_trace.png");

    /**
     * Icon used for "draw line" mode
     */
    public static Icon MEASURELINE_MODE_ICON = loadIcon("/mode_measureline.png");

    /**
     * Icon for edit labels mode
     */
    public static Icon LABELS_MODE_ICON = loadIcon("/mode_labels.png");

    /**
     * Icon for close mode
     */
    public static Icon CLOSE_MODE_ICON = loadIcon("/mode_close.png");

    /**
     * Default size of the root frame
     */
    public static Dimension DEFAULT_FRAME_SIZE = new Dimension(1000, 700);

    /**
     * Returns the supplied cursor instead of throwing when the image is missing or can't become a
     * cursor, so initializing the static fields doesn't fail on a bad resource.
     */
    private static Cursor loadCursor(String path, int hotx, int hoty, Cursor dft) {

        try {

            // The leading slash makes the path absolute on the classpath, so the class used here
            // only selects the class loader.
            BufferedImage img = ImageHelper.loadImage(InfoPanel.class.getResourceAsStream(path));
            // The hotspot is the image pixel that follows the pointer position; (15, 15) is passed
            // by the only caller.
            return Toolkit.getDefaultToolkit().createCustomCursor(img,
                    new Point(hotx, hoty), "Crosshair");

        }
        catch (Exception e) {
            // A failure is only reported on stderr; the caller keeps working with the fallback
            // cursor.
            System.err.println("Couldn't load custom cursor " + path);
            return dft;
        }

    }

    /** Load an icon from the resources. */
    private static Icon loadIcon(String path) {

        // Any failure while loading yields null, so every icon constant above may be null and
        // users must cope with a missing icon.
        try {
            return new ImageIcon(ImageHelper.loadImage(PostProcessController.class
                    .getResourceAsStream(path)));
        }
        catch (Exception e) {
            // Failures are only reported on stderr, with no exception passed on.
            System.err.println("Couldn't load icon " + path);
            return null;
        }

    }

}
