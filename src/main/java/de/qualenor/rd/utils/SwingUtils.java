package de.qualenor.rd.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class SwingUtils {

	/** Modifier for method {@link #isModifierPressed}  */
	public final static int SHIFT = InputEvent.SHIFT_DOWN_MASK;
	/** Modifier for method {@link #isModifierPressed} */
	public final static int CTRL = InputEvent.CTRL_DOWN_MASK;

	public static boolean isShiftPressed(ActionEvent e) {
		// ActionEvent carries only the older modifier flags, so this tests SHIFT_MASK against
		// getModifiers instead of the extended SHIFT constant.
		int modifierMask = ActionEvent.SHIFT_MASK;
		return (e.getModifiers() & modifierMask) == modifierMask;
	}

	public static boolean isShiftPressed(final MouseEvent e) {
		return isModifierPressed(e, SHIFT);
	}

	public static boolean isCtrlPressed(final MouseEvent e) {
		return isModifierPressed(e, CTRL);
	}

	/**
	 * Checks whether a modifier key (like shift, ctrl) is pressed during a
	 * mouse event.
	 *
	 * @param e
	 *            The mouse event.
	 * @param modifierMask
	 *            The extended modifier mask that should be looked up.
	 * @return {@code true} if the modifier key is pressed.
	 */
	public static boolean isModifierPressed(final MouseEvent e, final int modifierMask) {
		// Every bit of the mask must be set. SHIFT | CTRL is true only when both keys are held,
		// and other keys held at the same time do not make it false.
		return ((e.getModifiersEx() & modifierMask) == modifierMask);
	}

	/**
	 * Checks whether a mouse button is pressed.
	 *
	 * @param e
	 *            The mouse event.
	 * @param mask
	 *            The mouse button that should be checked.
	 * @return {@code true} if the button is pressed.
	 */
	public static boolean isButtonPressed(final MouseEvent e, final int mask) {
		// Tests getModifiers, the older flag set, so the mask must be an old-style value such as
		// MouseEvent.BUTTON1_MASK, not a *_DOWN_MASK value.
		return ((e.getModifiers() & mask) == mask);
	}

	/**
	 * Checks whether the left mouse button is pressed.
	 *
	 * @param e The mouse event.
	 * @return {@code true} if the left mouse button is pressed.
	 * @see MouseEvent#BUTTON1_MASK
	 */
	public static boolean isButton1Pressed(final MouseEvent e) {
		// getButton reports the button whose state changed, so this is also true for that button's
		// release and click events. The mask check covers events such as drags, where getButton
		// may be NOBUTTON while the button is held.
		return e.getButton() == MouseEvent.BUTTON1 || isButtonPressed(e, MouseEvent.BUTTON1_MASK);
	}

	/**
	 * Checks whether the left mouse button is pressed.
	 *
	 * @param e The mouse event.
	 * @return {@code true} if the left mouse button is pressed.
	 * @see MouseEvent#BUTTON1_MASK
	 */
	public static boolean isLeftButtonPressed(final MouseEvent e) {
		return isButton1Pressed(e);
	}

	/**
	 * Checks whether the middle mouse button is pressed.
	 *
	 * @param e The mouse event.
	 * @return {@code true} if the middle mouse button is pressed.
	 * @see MouseEvent#BUTTON2_DOWN_MASK
	 */
	public static boolean isButton2Pressed(final MouseEvent e) {
		// Same rule as the left button, but checked against the extended BUTTON2_DOWN_MASK through
		// getModifiersEx.
		return e.getButton() == MouseEvent.BUTTON2 || isModifierPressed(e, MouseEvent.BUTTON2_DOWN_MASK);
	}

	/**
	 * Checks whether the middle mouse button is pressed.
	 *
	 * @param e The mouse event.
	 * @return {@code true} if the middle mouse button is pressed.
	 * @see MouseEvent#BUTTON2_MASK
	 */
	public static boolean isMiddleButtonPressed(final MouseEvent e) {
		return isButton2Pressed(e);
	}

	/**
	 * Checks whether the right mouse button is pressed.
	 *
	 * @param e The mouse event.
	 * @return {@code true} if the right mouse button is pressed.
	 * @see MouseEvent#BUTTON3_DOWN_MASK
	 */
	public static boolean isButton3Pressed(final MouseEvent e) {
		// Same rule as the left button, but checked against the extended BUTTON3_DOWN_MASK through
		// getModifiersEx.
		return e.getButton() == MouseEvent.BUTTON3 || isModifierPressed(e, MouseEvent.BUTTON3_DOWN_MASK);
	}

	/**
	 * Checks whether the right mouse button is pressed.
	 *
	 * @param e The mouse event.
	 * @return {@code true} if the right mouse button is pressed.
	 * @see MouseEvent#BUTTON3_MASK
	 */
	public static boolean isRightButtonPressed(final MouseEvent e) {
		return isButton3Pressed(e);
	}

	/**
	 * Returns true if the event represents the pressing of a key.
	 * @param e The key event.
	 * @return true if pressed.
	 */
	public static boolean isPressed(final KeyEvent e) {
		return e.getID() == KeyEvent.KEY_PRESSED;
	}

	/**
	 * Returns true if the event represents the releasing of a key.
	 * @param e The key event.
	 * @return true if released.
	 */
	public static boolean isReleased(final KeyEvent e) {
		return e.getID() == KeyEvent.KEY_RELEASED;
	}

	/**
	 * Returns true if the modifier for a command key was pressed (ctrl on win/linux, apple+cmd on macOS).
	 * @param e The key event.
	 * @return true if modifier key was pressed.
	 */
	public static boolean isCommandModifier(final KeyEvent e) {
		// The menu shortcut mask is an old-style flag, so it is compared with getModifiers and not
		// getModifiersEx.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		return (e.getModifiers() & mask) == mask;
	}

	public static void invokeAndWait(final Runnable run) {
		// SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
		// so in that case run is executed directly.
		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(run);
			} catch (InterruptedException e) {
				// Re-sets the interrupt flag so callers can still see it. When this happens, run
				// may not have finished.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				// An exception thrown by run is only printed, and this method returns normally.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Causes the currently executing thread to sleep (temporarily cease execution) for the specified number of milliseconds.
	 * @param millis Time the thread should wait for.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early and re-sets the flag, so less than millis may
			// pass.
			Thread.currentThread().interrupt();
		}
	}

	//--------------------------------------------------------------
	// Textual elements
	//--------------------------------------------------------------

	/**
	 * Returns the rectangle of a text area.
	 * @param g Graphics to be used to determine the text width.
	 * @param text The text (can be multiline).
	 * @return The rectangle bounds of the text.
	 */
	public static Rectangle2D calcTextBounds(Graphics g, String text) {
		// The bounds are relative to the baseline, so getY is negative, at minus the ascent.
		return g.getFontMetrics().getStringBounds(text, g);
	}

	/**
	 * Returns the width of a text in pixels.
	 * @param g Graphics for font level calculation.
	 * @param text the text (can be multiline).
	 * @return The width.
	 */
	public static double calcTextWidth(Graphics g, String text) {
		return calcTextBounds(g, text).getWidth();
	}

	/**
	 * Calculates the vertical center position of a certain text.
	 * @param g Graphics for font level calculation.
	 * @param txt The text for vertical position to be calculated.
	 * @param y Y position of text.
	 * @return A value to vertically position text at a certain y position.
	 */
	public static int calcVerticalCenterTextPos(Graphics g, String txt, int y) {
		final Rectangle2D bounds = calcTextBounds(g, txt);
		// -getY is the ascent. For example, ascent 12 and y 100 give a baseline of 106, which
		// centers the glyphs on y.
		final int upper   = (int)Math.round(-bounds.getY());
		return y + upper/2;
	}


	/**
	 * Draws a centered text.
	 * @param g Graphics to draw on.
	 * @param text The text to be drawn.
	 * @param x x position of the text which should be centered.
	 * @param y y position of the text.
	 * @return The area that the text requires.
	 */
	public static Rectangle centerText(final Graphics g, final String text, final int x, final int y) {
		return centerText(g, text, x, y, null);
	}

	/**
	 * Draws a centered text.
	 * @param g Graphics to draw on.
	 * @param text The text to be drawn.
	 * @param x x position of the text which should be centered.
	 * @param y y position of the text.
	 * @param areaColor A color that should be used to fill the requested area.
	 * @return The area that the text requires.
	 */
	public static Rectangle centerText(final Graphics g, final String text, final int x, final int y, final Color areaColor) {
		double width = calcTextWidth(g, text);
		// For example, width 41 at x 100 gives 79.5, which rounds to a start of 80.
		int extraWidth = (int)Math.round(x-width/2.);
		return leftText(g, text, extraWidth, y, areaColor);
	}

	/**
	 * Draws a text aligned to the right.
	 * @param g Graphics to draw on.
	 * @param text The text to be drawn.
	 * @param x x position of the text where it should end.
	 * @param y y position of the text.
	 * @return The area that the text requires.
	 */
	public static Rectangle rightText(final Graphics g, final String text, final int x, final int y) {
		return rightText(g, text, x, y, null);
	}

	/**
	 * Draws a text aligned to the right.
	 * @param g Graphics to draw on.
	 * @param text The text to be drawn.
	 * @param x x position of the text where it should end.
	 * @param y y position of the text.
	 * @param areaColor A color that should be used to fill the requested area.
	 * @return The area that the text requires.
	 */
	public static Rectangle rightText(final Graphics g, final String text, final int x, final int y, final Color areaColor) {
		double width = calcTextWidth(g, text);
		// For example, width 30.4 ending at x 100 gives 69.6, which rounds to a start of 70.
		int extraWidth = (int)Math.round(x-width);
		return leftText(g, text, extraWidth, y, areaColor);
	}

	/**
	 * Draws a text aligned to left.
	 * @param g Graphics to draw on.
	 * @param text The text to be drawn.
	 * @param x x position of the text where it should start.
	 * @param y y position of the text.
	 * @return The area that the text requires.
	 */
	public static Rectangle leftText(final Graphics g, final String text, final int x, final int y) {
		return leftText(g, text, x, y, null);
	}

	/**
	 * Draws a text aligned to left.
	 * @param g Graphics to draw on.
	 * @param text The text to be drawn.
	 * @param x x position of the text where it should start.
	 * @param y y position of the text.
	 * @param areaColor A color that should be used to fill the requested area.
	 * @return The area that the text requires.
	 */
	public static Rectangle leftText(final Graphics g, final String text, final int x, final int y, final Color areaColor) {
		// Null or empty text draws nothing and returns a zero-size rectangle at 0,0.
		if (text == null || text.isEmpty()) return new Rectangle();

		Rectangle2D bounds = calcTextBounds(g, text);

		// y plus getY is the top of the text. The box starts one pixel left of and above the text
		// and is two pixels wider, with no extra height.
		Rectangle area = new Rectangle(
				Math.round(x-1),
				(int)Math.round(y+bounds.getY()-1.),
				(int)Math.round(bounds.getWidth())+2,
				(int)Math.round(bounds.getHeight())
		);

		if (areaColor != null) {
			// Keeps the caller's color so the string and any later drawing use it again.
			Color line = g.getColor();
			g.setColor(areaColor);
			// Filled before drawString so the text lies on top.
			g.fillRoundRect(area.x, area.y, area.width, area.height, 4, 4);
			g.setColor(line);
		}

		g.drawString(text, x, y);

		return area;
	}

}
