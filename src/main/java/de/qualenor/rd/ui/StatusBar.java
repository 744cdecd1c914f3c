/*
 * Non-focusable label with a 5-pixel empty border, starting as one space.
 */
package de.qualenor.rd.ui;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class StatusBar extends JLabel {


	public StatusBar() {
		super(" ");
		setBorder(new EmptyBorder(5,5,5,5));
		setFocusable(false);
	}


}
