/*
 * Predicts the next particle by stepping a fixed number of pixels down and shifting sideways by a
 * rounded Gaussian offset.
 */
package de.qualenor.rd;

import de.qualenor.rd.condensation.Utility;

import java.awt.Point;

public class SimpleMotionModel implements MotionModel
    {
    
    @Option(initial = 1, range = { 1, 10}, desc = "Vertikaler Abstand")
    protected int motionYDist;
    
    @Option(initial = 1.3, range = { 0.1d, 3d }, desc = "Standardabweichung des Horizontalen Abstands")
    protected double motionXSd;
    
    public SimpleMotionModel(Configuration config)
    {
            config.applyTo(this);
    }

    @Override
    public RootSample predictPosition(RootSample base)
    {
            Point old = base.getPosition();
            
            Point p = new Point(old);
            // With sd 1.3, a Gaussian draw of 1.0 shifts x by round(1.3) = 1 pixel while y grows
            // by motionYDist; the new sample has no vector or value set.
            p.translate((int)Math.round(motionXSd * Utility.gaussian_random()), motionYDist);
            
            RootSample s = new RootSample();
            s.setPosition(p.x, p.y);
            
            return s;
    }
}
