/*
 * A scroll pane with no border that scrolls 10 pixels per arrow step in both directions.
 */
package de.qualenor.rd.ui;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class CustomScrollPane extends JScrollPane {

	public CustomScrollPane(Component component) {
		super(component);
		setBorder(new EmptyBorder(0, 0, 0, 0));

		getVerticalScrollBar().setUnitIncrement(10);
		getHorizontalScrollBar().setUnitIncrement(10);
	}

}
