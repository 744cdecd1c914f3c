package de.qualenor.rd;

import java.awt.Point;

/**
 * Helper to decide if we are within root by a defined end point
 */
public class DefinedPointRootEndHelper implements RootEndHelper {

    private Point endPoint;

    /**
     * Init endpoint for current model
     *
     * @param endPoint Maximum coordinates
     */
    public DefinedPointRootEndHelper(Point endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public boolean isWithinRoot(int num, RootModel.Iteration iteration) {
        // Only y is compared: the root continues while strictly above the end point's row,
        // whatever x is.
        return iteration.bestSample.getPosition().y < endPoint.y;
    }

    @Override
    public boolean isCertain(int num, RootModel.Iteration iteration) {
        return true;
    }

}
