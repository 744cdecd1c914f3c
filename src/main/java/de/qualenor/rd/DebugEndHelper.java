package de.qualenor.rd;

import de.qualenor.rd.utils.MathUtil;
import de.qualenor.rd.utils.ValueContainer;

import java.awt.Point;

/**
 * Debug end finding by using one criterion only.
 */
public class DebugEndHelper implements RootEndHelper {

    private ImageHelper helper;
    private ValueContainer values;

    public DebugEndHelper(ImageHelper helper, ValueContainer values) {
        this.helper = helper;
        this.values = values;
    }

    /**
     * Record brightness values at the current location for debugging
     *
     * Never ends the root
     *
     * @param num Iteration number
     * @param iteration Current iteration
     * @return Always true
     */
    private boolean rootFilter(int num, RootModel.Iteration iteration) {
        Point p = iteration.bestSample.getPosition();
        // Records the filtered brightness with radius 2 for every iteration under "rootend".
        values.add("rootend", helper.getRootEndFiltered(p.x, p.y, 2));
        // Mean of up to 15 earlier values, excluding the current one: num=20 covers indices 5 to
        // 19. The list must already hold at least num entries.
        values.add("rootend_mean", MathUtil.mean(MathUtil.listToArray(
                values.get("rootend").subList(Math.max(0, num - 15), num))));
        return true;
    }

    @Override
    public boolean isWithinRoot(int num, RootModel.Iteration iteration) {
        return rootFilter(num, iteration);
    }

    @Override
    public boolean isCertain(int num, RootModel.Iteration iteration) {
        return true;
    }

}
