/*
 * Predicts particles by rotating each sample's heading vector by a random angle and stepping along
 * it from the exact position. The angle comes from a Gaussian or a uniform range depending on
 * configuration, and a sample without a vector starts from a straight-down vector of length
 * motionSpeed. The new sample keeps the rotated vector and the angle, so the heading carries into
 * the next prediction.
 */
package de.qualenor.rd;

import de.qualenor.rd.condensation.Utility;

import java.awt.geom.Point2D;
import java.util.Random;

public class VectorMotionModel implements MotionModel
{
    @Option(initial = 0.55, range = { 0, 3.1415 }, desc = "Max. Drehwinkel bei Verwendung der Gleich-Verteilung")
    protected double motionAngle;
    
    @Option(initial=0.15, range={0, 3}, desc="Standardabweichung Drehwinkel bei Verwendung der Gauss-Verteilung")
    protected double motionAngleSd;
    
    @Option(initial=2, range={1, 100}, desc="Abstand")
    protected double motionSpeed;
    
    @Option(initial=1, desc="Festlegung, ob Gauss-Verteilung der Drehwinkel verwendet werden soll")
    protected boolean useGaussian; // true=Gauss, false=Gleich
    
    private Random rnd;
    private Point2D initialVector;
    
    public VectorMotionModel(Configuration config)
    {
        config.applyTo(this);
        // The fixed seed makes each instance produce the same sequence of uniform angles on every
        // run.
        rnd = new Random(2);
        initialVector = new Point2D.Double(0, motionSpeed);
    }
    
    @Override
    public RootSample predictPosition(RootSample base)
    {
        Point2D pos = base.getExactPosition();
        Point2D vector = base.getVector();
        
        if(vector == null)
        {
            vector = initialVector;
        }
        
        double phi = 0;
        
        if(useGaussian)
        {
            phi = predictGaussianRotation();
        }
        else
        {
            phi = predictRandomRotation();
        }
        
        // A plain 2D rotation keeps the vector's length, so steps from the initial vector always
        // move motionSpeed; (0,2) turned by 0.1 gives about (-0.20, 1.99).
        double x = vector.getX() * Math.cos(phi) - vector.getY() * Math.sin(phi);
        double y = vector.getX() * Math.sin(phi) + vector.getY() * Math.cos(phi);
        
        Point2D newVector = new Point2D.Double(x, y);
        Point2D newPos = new Point2D.Double(pos.getX() + newVector.getX(), pos.getY() + newVector.getY());
        
        RootSample r = new RootSample();
        r.setExactPosition(newPos);
        r.setVector(newVector);
        r.setPhi(phi);
        
        return r;
    }

    private double predictGaussianRotation()
    {
        return Utility.gaussian_random() * motionAngleSd;
    }

    private double predictRandomRotation()
    {
        // Uniform in [-motionAngle/2, motionAngle/2): with 0.55 the turn stays within about plus
        // or minus 0.275 radians.
        return rnd.nextDouble() * motionAngle - motionAngle * 0.5;
    }

    public void setInitialVector(Point2D initialVector)
    {
        this.initialVector = initialVector;
    }
}
