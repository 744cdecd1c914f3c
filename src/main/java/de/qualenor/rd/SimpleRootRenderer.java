/*
 * renderRoot is final and fixes the drawing order: a filled and outlined circle at the start
 * point, then the path as a 2-pixel round-joined polyline, then the index as a white label.
 * Subclasses can change each step but not the order.
 */
package de.qualenor.rd;

import de.qualenor.rd.ui.Style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Diese Klasse rendert eine Wurzel auf ein Graphics2D-Objekt.
 */
public class SimpleRootRenderer implements RootRenderer
{
    public static final int RADIUS = 20;
    
    @Override
    public final void renderRoot(Graphics2D g, Root r, int index)
    {
        renderStartPoint(g, r, index);
        renderRootPath(g, r, index);
        renderLabel(g, r, index);
    }
    
    protected void renderStartPoint(Graphics2D g, Root r, int index)
    {
        Point start = r.start();
        
        g.setColor(Style.ROOT_MARKER_FILLCOLOR);
        g.setStroke(new BasicStroke(1));
        // RADIUS is used as the diameter; subtracting RADIUS / 2 centers the 20-pixel circle on
        // the start, spanning x-10 to x+10.
        g.fillOval(start.x - RADIUS / 2, start.y - RADIUS / 2, RADIUS, RADIUS);
        
        g.setColor(Style.ROOT_MARKER_COLOR);
        g.drawOval(start.x - RADIUS / 2, start.y - RADIUS / 2, RADIUS, RADIUS);
    }
    
    protected void renderRootPath(Graphics2D g, Root r, int index)
    {
        Polygon poly = new Polygon();
        
        for (Point p : r.points)
        {
            poly.addPoint(p.x, p.y);
        }
        
        g.setColor(Style.ROOT_PATH_COLOR);
        g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
    }
    
    protected void renderLabel(Graphics2D g, Root r, int index)
    {
        Point start = r.start();
        
        g.setColor(Color.WHITE);
        // Placed 15 pixels above the start so the text baseline sits just above the 10-pixel
        // circle.
        g.drawString(""+index, start.x, start.y - 15);
    }
}
