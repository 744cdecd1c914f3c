/*
 * Holds one particle of the tracking filter: an integer pixel position kept beside a fractional
 * position, plus a heading vector, a turn angle and a sampled value. The two position setters keep
 * both positions in step, and the exact one is rounded to the nearest pixel.
 */
package de.qualenor.rd;

import de.qualenor.rd.condensation.AbstractSample;

import java.awt.Point;
import java.awt.geom.Point2D;

public class RootSample extends AbstractSample
{
    private Point pos;
    private Point2D fpos;
    private Point2D vector;
    private double value;
    private double phi;
    
    public Point getPosition()
    {
        return pos;
    }

    public void setPosition(int x, int y)
    {
        pos = new Point(x, y);
        fpos = new Point2D.Double(x, y);
    }
    
    public Point2D getExactPosition()
    {
        return fpos;
    }
    
    /**
     * Math.round rounds halves upward, so (2.5, -2.5) becomes pixel (3, -2).
     */
    public void setExactPosition(Point2D pos2)
    {
        this.fpos = pos2;
        this.pos = new Point((int) Math.round(pos2.getX()), (int) Math.round(pos2.getY()));
    }

    public Point2D getVector()
    {
        return vector;
    }
    
    public void setVector(Point2D vector)
    {
        this.vector = vector;
    }

    public double getPhi()
    {
        return phi;
    }
    
    public void setPhi(double phi)
    {
        this.phi = phi;
    }
    
    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }
}
