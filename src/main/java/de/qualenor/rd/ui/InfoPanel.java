/*
 * Displays a background image composited with image overlays, scaled by a zoom factor and
 * scrollable inside a viewport, with screen overlays drawn on top. Painting builds the composite
 * lazily when it is marked dirty, then keeps a scaled copy of it (or of the plain background)
 * until the scale or interpolation changes. Keys from components inside this panel drive zooming,
 * display toggles and a space-held drag mode. While drag mode is on, the panel reports no hit
 * area, so mouse input reaches the component behind it.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.ImageHelper;
import de.qualenor.rd.ImageOverlay;
import de.qualenor.rd.InfoHelper;
import de.qualenor.rd.ScreenOverlay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * A panel that allows the display of a background image with
 * applied {@link ImageOverlay}, and supports scrolling as
 * well as zooming (in or out).
 */
public class InfoPanel extends JPanel implements Scrollable {
    private List<ScreenOverlay> screenOverlays;
    private List<ImageOverlay> imageOverlays;
    protected double scale = 1.0;
    protected BufferedImage infoCache;
    protected BufferedImage background;
    protected Image scaledBackground;
    protected Image scaledInfoCache;
    private boolean backgroundOnly = false;
    private boolean smoothResize = false;
    private boolean dragEnabled = false;
    private boolean infoCacheDirty = true;

    public InfoPanel(BufferedImage background, ImageOverlay... overlays) {
        this.setOpaque(false);
        // Runs before the overlay lists exist; refresh only marks caches dirty and schedules a
        // repaint, so the lists are in place before any painting uses them.
        setBackgroundImage(background);
        screenOverlays = new ArrayList<ScreenOverlay>();
        imageOverlays = new ArrayList<ImageOverlay>();
        for (ImageOverlay p : overlays) {
            addImageOverlay(p);
        }
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                requestFocus();
            }

        });

        requestFocus();
        setDragEnabled(false);

        // Registers itself with the focus manager on construction, so no reference needs to be
        // kept.
        new GlobalKeyListener(this) {
            protected boolean handleKeyPressed(KeyEvent e) {
                // Space is acted on at key press so drag mode starts while the key is held; the
                // release handler switches it off again.
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    setDragEnabled(true);
                    return true;
                }
                return false;
            }

            public boolean handleKeyReleased(KeyEvent e) {
                if (e.getKeyChar() == 'b') {
                    toggleBackgroundOnly();
                } else if (e.getKeyChar() == 'g') {
                    toggleSmoothResize();
                } else if (e.getKeyChar() == '1') {
                    zoomToNormal();
                } else if (e.getKeyChar() == 'f') {
                    zoomToFit();
                } else if (e.getKeyChar() == '+') {
                    zoomIn();
                } else if (e.getKeyChar() == '-') {
                    zoomOut();
                } else if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    setDragEnabled(false);
                } else {
                    return false;
                }
                return true;
            }
        };
    }

    public void center() {
        // Deferred to the event queue, so the panel's bounds are read when the task runs, not at
        // call time.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Rectangle bounds = getBounds();
                doCenter(bounds.width / 2, bounds.height / 2);
            }
        });
    }

    public void center(final int x, final int y) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                doCenter(x, y);
            }
        });
    }

    private void doCenter(int x, int y) {
        Rectangle visible = getVisibleRect();
        // Places the visible rectangle's centre on the target: a 400x300 view centred at
        // (1000,800) requests the rectangle starting at (800,650).
        visible.x = x - visible.width / 2;
        visible.y = y - visible.height / 2;
        scrollRectToVisible(visible);
    }

    public Dimension getBackgroundSize() {
        return new Dimension(background.getWidth(), background.getHeight());
    }

    public void setBackgroundImage(BufferedImage background) {
        this.background = background;
        refresh();
    }

    public void addImageOverlay(ImageOverlay p) {
        imageOverlays.add(p);
    }

    public void addScreenOverlay(ScreenOverlay p) {
        screenOverlays.add(p);
    }

    public double getScale() {
        return scale;
    }

    /**
     * Zooms in by 50%, limiting the maximum zoom to 150%.
     */
    public void zoomIn() {
        // From scale 1.0 this gives 1.5, and from 1.5 it stays at 1.5.
        rescale(Math.min(1.5, scale * 1.5));
    }

    /**
     * Zooms out by a factor of 1.5, limiting the minimum zoom to 10%.
     */
    public void zoomOut() {
        // From 0.12, dividing gives 0.08, which is raised to 0.1.
        rescale(Math.max(0.1, scale / 1.5));
    }

    /**
     * Zooms to the original image resolution.
     */
    public void zoomToNormal() {
        rescale(1.0);
    }

    /**
     * Zooms to "fit the image" into the panel or viewport.
     */
    public void zoomToFit() {
        // figure out the fill size
        Dimension size = getSize();
        Component parent = getParent();
        if (parent instanceof JViewport) {
            // Inside a scroll pane the panel is as large as its scaled image, so the viewport size
            // is the space that has to be filled.
            size = parent.getSize();
        }
        double scaleX = 1.0 * size.width / infoCache.getWidth();
        double scaleY = 1.0 * size.height / infoCache.getHeight();
        // The smaller ratio keeps both dimensions visible: an 800x600 viewport and a 1600x1000
        // image give 0.5 and 0.6, so 0.5 is used.
        rescale(Math.min(scaleX, scaleY));
    }

    public Point getScaled(Point unscaled) {
        // Rounded, so a round trip may shift a point: x 7 at scale 1.5 becomes 11, and 11 maps
        // back to 7.
        return new Point((int) Math.round(unscaled.x * scale), (int) Math.round(unscaled.y * scale));
    }

    public Point getUnScaled(Point scaled) {
        return new Point((int) Math.round(scaled.x / scale), (int) Math.round(scaled.y / scale));
    }

    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (backgroundOnly) {
            scaledBackground = checkAndCreate(scaledBackground, background);
            graphics.drawImage(scaledBackground, 0, 0, this);
        } else {
            if (infoCacheDirty) {
                // The composite of background and image overlays is rebuilt only after refresh
                // marks it dirty, not on every zoom.
                infoCache = InfoHelper.createInfo(infoCache, background, imageOverlays);
                infoCacheDirty = false;
            }
            scaledInfoCache = checkAndCreate(scaledInfoCache, infoCache);
            graphics.drawImage(scaledInfoCache, 0, 0, this);
        }
        // Screen overlays draw on a copy of the graphics context, so any state they change does
        // not reach the caller's context.
        Graphics2D g = (Graphics2D) graphics.create();
        InfoHelper.renderScreenOverlays(g, screenOverlays);
        g.dispose();
    }

    private Image checkAndCreate(Image scaled, BufferedImage original) {
        // A null field means the scaled copy was cleared; it is rebuilt here with the current
        // scale and interpolation.
        if (scaled == null) {
            if (scale != 1.0) {
                int interpolation = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
                // Bicubic is chosen only when shrinking with smooth resizing on; enlarging always
                // uses nearest neighbour.
                if (scale < 1.0 && smoothResize) {
                    interpolation = AffineTransformOp.TYPE_BICUBIC;
                }
                return ImageHelper.scaled(original, scale, interpolation);
            } else {
                // At scale 1.0 the unscaled image itself is used, without making a copy.
                return original;
            }
        }
        return scaled;
    }

    public void repaint() {
        super.repaint();
    }

    public void refresh() {
        // The background may have changed size, so the composite and its scaled copies are
        // invalidated and layout is redone for the new preferred size.
        infoCacheDirty = true;
        clearScaleCache();
        revalidate();
        repaint();
    }

    /**
     * Clear cached components that are derived from the current
     * infoCache and backgroundCache and are scaled by the current
     * InfoPanel scale.
     * (recreated on a repaint)
     * Must update the layout afterwards!
     */
    public void clearScaleCache() {
        scaledBackground = ImageHelper.flushed(scaledBackground);
        scaledInfoCache = ImageHelper.flushed(scaledInfoCache);
    }

    public void flush() {
        ImageHelper.reposit(infoCache);
    }

    public void rescale(double scale) {
        if (this.scale != scale) {
            // The centre is taken in image coordinates before the scale changes: a view centre of
            // (300,200) at scale 1.0 becomes (450,300) at scale 1.5.
            Point currentCenter = getVisibleCenter();
            this.scale = scale;
            clearScaleCache();
            currentCenter = getScaled(currentCenter);
            center(currentCenter.x, currentCenter.y);
            revalidate();
        }
    }

    public Point getVisibleCenter() {
        Rectangle vr = getVisibleRect();
        return getUnScaled(new Point(vr.x + vr.width / 2, vr.y + vr.height / 2));
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
        if (dragEnabled) {
            setCursor(Style.DRAG_CURSOR);
        } else {
            setCursor(Style.PRECISE_CURSOR);
        }
    }

    public void toggleBackgroundOnly() {
        backgroundOnly = !backgroundOnly;
        repaint();
    }

    public void setBackgroundOnly(boolean backgroundOnly) {
        this.backgroundOnly = backgroundOnly;
    }

    public boolean isBackgroundOnly() {
        return backgroundOnly;
    }

    public void toggleSmoothResize() {
        smoothResize = !smoothResize;
        // The interpolation is fixed into the scaled copies when they are built, so they must be
        // dropped before the change can show.
        clearScaleCache();
        repaint();
    }

    public boolean contains(int x, int y) {
        // Reporting no hit area while dragging lets Swing deliver mouse events to the component
        // behind the panel.
        if (dragEnabled) {
            return false;
        }
        return super.contains(x, y);
    }

    // Scrollable implementation

    public Dimension getPreferredSize() {
        if (background == null) {
            return super.getPreferredSize();
        }
        // Truncated to whole pixels: a 1001-pixel-wide image at scale 0.5 wants width 500.
        return new Dimension((int) (scale * background.getWidth()), (int) (scale * background.getHeight()));
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    public boolean getScrollableTracksViewportHeight() {
        // Returning false in both tracking methods keeps the panel at its scaled size, so the
        // scroll pane shows scrollbars instead of stretching the image.
        return false;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 1;
    }
}
