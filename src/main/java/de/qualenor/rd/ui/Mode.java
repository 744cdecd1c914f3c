package de.qualenor.rd.ui;

import de.qualenor.rd.ScreenOverlay;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Interface for the actions to be taken in a dedicated mode.
 */
public interface Mode extends MouseListener, MouseMotionListener, ScreenOverlay {

	/**
	 * Called when the mode is activated/entered.
	 */
	public void init();

}
