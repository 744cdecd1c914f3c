package de.qualenor.rd.ui;

import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;

/**
 * Abstract implementation for modes to provide empty skeleton methods
 *
 */
public abstract class AbstractMode extends MouseAdapter implements Mode {

	/**
	 * These empty defaults let a mode override only the callbacks it needs.
	 */
	@Override
	public void init() {
	}

	@Override
	public void renderScreenOverlay(Graphics2D graphics) {
	}

}
