/*
 * Decides when tracing stops by polling every end helper on the newest iteration, logging each
 * helper's first exit and flagging possible ends; an option can hand the decision to an image-size
 * check.
 */
package de.qualenor.rd;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Root model for debugging end finding properties
 */
public class DebugRootModel extends RootModel {

    /**
     * Configuration reads this through the int cast of the value, so initial 1.0 gives true and a
     * stored 0 gives false.
     */
    @Option(initial=1.0, desc="Festlegung, ob Enderkennung benutzt werden soll")
    protected boolean useEndHelpers;

    public DebugRootModel(Configuration config, BufferedImage image, Point p) {
        super(config, image, p);
    }

    @Override
    public boolean isRunning(int iterationNum) {
        boolean withinRoot = true;
        boolean isCertain = true;
        Iteration iteration = iterations.get(iterations.size() - 1);
        for (RootEndHelper h: rootEndHelpers) {
            String helperName = h.getClass().getSimpleName();
            boolean helperWithinRoot = h.isWithinRoot(iterationNum, iteration);
            // The null check keeps only the first exit iteration per helper.
            if (!helperWithinRoot && values.get("|" + helperName) == null) {
                values.add("|" + helperName, (double) iterationNum);
            }
            withinRoot &= helperWithinRoot;

            // Later helpers skip isCertain once one is uncertain.
            isCertain = isCertain && h.isCertain(iterationNum, iteration);
        }
        if (withinRoot && isCertain && iterations.size() > 0) {
            rootPathHelper.setEndNodeCandidate();
            iterations.get(iterations.size() - 1).possibleEnd = true;
        }
        if (useEndHelpers) {
            return withinRoot;
        } else {
            return new ImageSizeRootEndHelper(helper, point).isWithinRoot(iterationNum, iteration);
        }
    }
}
