package de.qualenor.rd.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.qualenor.rd.Msg;
import de.qualenor.rd.utils.SeeThroughPanel;
import de.qualenor.rd.utils.SwingUtils;
import de.qualenor.rd.utils.TextHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Panel to show notices to the user as overlay over the rest of the UI.
 *
 * User can click to remove message.
 */
public class MessagePanel extends SeeThroughPanel {

	private PanelBuilder builder;
	private CellConstraints cc;
	private JTextArea messageArea;

	public MessagePanel() {
		// the message is placed in the center cell of a 3x3 grid
		FormLayout l = new FormLayout(
			"pref:grow,"
			+ "min(500px;default),"
			+ "pref:grow",
			"pref:grow,"
			+ "pref,"
			+ "pref:grow");

		// The builder lays out directly into this panel, so adding through it makes the message
		// area a child of the overlay itself.
		builder = new PanelBuilder(l, this);
		cc = new CellConstraints();

		// paint background different then the default to allow see-through
		// message panels
		messageArea = new JTextArea() {
			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(Style.POPUP_BACKGROUND_COLOR);
				// Width and height are reduced by one so the right and bottom edges of the rounded
				// outline stay inside the component.
				g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);

				// border
				g.setColor(Style.POPUP_BORDER_COLOR);
				g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);

				TextHelper th = new TextHelper(g);
				th.setFont(10.0f);
				th.setColor(Color.GRAY);
				th.add(Msg.get("MessagePanel.clickInfo"));
				// The hint is drawn 18px above the bottom, inside the 45px bottom border, so it
				// never overlaps the wrapped message text.
				th.render(g, 20, getHeight() - 18);

				// The text is painted last so it lies on top of the rounded background and the
				// hint.
				super.paintComponent(g);
			}

			@Override
			public Dimension getPreferredSize() {
				/**
				 * Disable setLineWrap while calling the super implementation
				 * as that is running buggy with lineWrap=true and zero sized
				 * boxes.
				 */
				setLineWrap(false);
				Dimension s = super.getPreferredSize();
				s.width += 4; // for some reason the changed line-wrap-style creates problems with the preferred with
				setLineWrap(true);
				return s;
			}

		};

		// Without this, super.paintComponent would fill the whole rectangle and hide the rounded
		// background.
		messageArea.setOpaque(false);
		messageArea.setEditable(false);
		messageArea.setEnabled(false); // show the warning colored text (disabledTextColor)
		messageArea.setDisabledTextColor(Style.POPUP_TEXT_COLOR);
		// The large bottom inset reserves the space where paintComponent draws the click hint.
		messageArea.setBorder(new EmptyBorder(10, 20, 45, 20));

		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);

		// allow to remove message of overlay box
		messageArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// This removes the area from the overlay panel, not from the text area. The next
				// setMessage adds it back.
				remove(messageArea);
				validate();
				repaint();
			}
		});

	}

	/**
	 * Runs on the event dispatch thread and blocks the caller until done, so worker threads may
	 * call it. A null or blank message hides the area.
	 */
	public void setMessage(final String message) {
		SwingUtils.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				if (message == null || message.trim().isEmpty()) {
					remove(messageArea);
				} else {
					messageArea.setText(message);
					// If the area is already shown, Swing takes it from its old place first, so
					// repeated calls never stack copies.
					builder.add(messageArea, cc.xy(2,2));
				}
				validate();
				// The whole root pane is repainted because the overlay is see-through and the UI
				// under a removed message must be redrawn.
				getRootPane().repaint();
			}
		});
	}
}
