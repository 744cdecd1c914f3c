package de.qualenor.rd.ui;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/* A button to trigger a mode.
 */
public class ModeButton extends JToggleButton {

	@SuppressWarnings("unused")
	private Mode mode;

	/**
	 * Selecting the button switches modeHelper to its mode. Deselecting does nothing, so the mode
	 * stays active until another mode is set.
	 */
	public ModeButton(final ModeHelper modeHelper, String label, Icon icon, final Mode mode) {
		super(label, icon);

		this.mode = mode;
		// The button never takes focus, so keyboard input stays with the panel that handles the
		// hotkeys.
		this.setFocusable(false);

		getModel().addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				// switch to the mode of this button when it gets selected
				if (ModeButton.this.isSelected()) {
					modeHelper.setMode(mode);
				}
			}
		});
	}
}
