/*
 * A transparent panel that lays buttons out in a row through ButtonBarBuilder; addButton returns
 * the added button so callers can keep it.
 */
package de.qualenor.rd.ui;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

	private ButtonBarBuilder builder;

	public ButtonPanel() {
		setOpaque(false);
		builder = new ButtonBarBuilder(this);
	}

	public AbstractButton addButton(AbstractButton button) {
		builder.addFixed(button);
		return button;
	}

}
