/*
 * Routes mouse events and overlay painting from an InfoPanel to one active Mode. The constructor
 * registers the helper with the panel. ModeButton calls setMode when it is selected. The delegates
 * call mode without a null check, so they rely on setMode having run first.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.ScreenOverlay;

import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class ModeHelper extends MouseAdapter implements ScreenOverlay {

	private Mode mode;

	private InfoPanel imagePanel;

	public ModeHelper(InfoPanel imagePanel) {
		this.imagePanel = imagePanel;

		// forward panel interactions to the mode
		this.imagePanel.addScreenOverlay(this);
		this.imagePanel.addMouseListener(this);
		this.imagePanel.addMouseMotionListener(this);
	}

	public void setMode(Mode mode) {
		// Re-selecting the active mode skips init and keeps its state. Calling init() resets it.
		if (this.mode != mode) {
			this.mode = mode;
			this.mode.init();
		}

		// always repaint after a mode change
		imagePanel.repaint();
	}

	/**
	 * Initialize/reset the currently selected mode.
	 */
	public void init() {
		if (mode != null) {
			mode.init();
		}
	}

	public ModeButton createButton(String label, Icon icon, Mode mode) {
		return new ModeButton(this, label, icon, mode);
	}

	//
	// delegates to the active mode
	//

	@Override
	public void renderScreenOverlay(Graphics2D g) {
		mode.renderScreenOverlay(g);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		mode.mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		mode.mouseReleased(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		mode.mouseClicked(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		mode.mouseMoved(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		mode.mouseDragged(e);
	}
}
