/*
 * A ButtonGroup in which some buttons form a rotation. toggle moves the selection to the next
 * rotating button and wraps at the end. selectDefault returns to a default button. The default is
 * the first rotating button added, until a double click on another rotating button makes that one
 * the default.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class RotatingButtonGroup extends ButtonGroup {

	private AbstractButton defaultButton = null;
	private List<AbstractButton> rotation = new ArrayList<AbstractButton>();
	
	@Override
	public void add(AbstractButton b) {
		add(b, true);
	}
	
	/**
	 * Non-rotating buttons still take part in mutual exclusion, but toggle skips them and they can
	 * never become the default.
	 */
	public void add(final AbstractButton b, boolean rotating) {
		super.add(b);
		if ( rotating ) {
			rotation.add(b);
			
			if ( defaultButton == null ) {
				setDefaultButton(b);
			}

			b.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if ( e.getClickCount() >= 2 ) {
						setDefaultButton(b);
					}
				}
			});
		}
	}

	@Override
	public void remove(AbstractButton b) {
		super.remove(b);
		rotation.remove(b);
	}
	
	public void setDefaultButton(AbstractButton button) {
		// Buttons outside the rotation are ignored without a message.
		if ( rotation.contains(button) ) {
			defaultButton = button;
			Logging.info(Msg.get("PostProcessController.newDefaultMode", button.getText()));
		}
	}
	
	/**
	 * Resets selection to default mode
	 */
	public void selectDefault() {
		// Needs at least one rotating button to have been added, since the default is null until
		// then.
		select(defaultButton);
	}
	
	/**
	 * Select next available button
	 */
	public void toggle() {
		// For example, with 3 rotating buttons and index 2 selected, next is (2 + 1) % 3 = 0. If
		// no rotating button is selected, the first one is chosen. Needs a non-empty rotation.
		int num = rotation.size();
		int next = 0;
		for ( int i=0; i<num; i++ ) {
			if ( rotation.get(i).isSelected() ) {
				next = (i+1) % num;
				break;
			}
		}
		select(rotation.get(next));
	}
	
	private void select(AbstractButton b) {
		// Selecting a grouped button lets the ButtonGroup deselect the others.
		b.setSelected(true);
	}
}
