/*
 * A button that runs the given listener on click and does not take keyboard focus.
 */
package de.qualenor.rd.ui;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class ActionButton extends JButton {

	public ActionButton(String label, Icon icon, ActionListener action) {
		super(label, icon);
		setFocusable(false);
		addActionListener(action);
	}

}
