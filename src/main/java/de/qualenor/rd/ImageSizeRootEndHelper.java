/*
 * Judges root ends by position only: an iteration is within the root while iterationNum is below
 * image height minus start y. For example, height 500 and y 120 allow iterations 0 to 379.
 */
package de.qualenor.rd;

import java.awt.Point;

public class ImageSizeRootEndHelper implements RootEndHelper {

	private ImageHelper helper;
	private Point point;
	
	public ImageSizeRootEndHelper(ImageHelper helper, Point point) {
		this.helper = helper;
		this.point = point;
	}
	
	@Override
	public boolean isCertain(int iterationNum, RootModel.Iteration iteration) {
		return isWithinRoot(iterationNum, iteration);
	}

	@Override
	public boolean isWithinRoot(int iterationNum, RootModel.Iteration iteration) {
		return iterationNum < helper.getImage().getHeight() - point.y;
	}

}
