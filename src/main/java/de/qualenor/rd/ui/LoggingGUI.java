/*
 * Shows log entries in a window of their own, which the constructor builds and then registers with
 * Logging as an observer. Each entry reaches update, is filtered by the combo-box selection, and
 * is appended together with any stack trace. The view then scrolls to the end. ERROR entries and
 * above also bring the window to the front. The combo box can only lower the global Logging.level.
 * Running the action just shows the window.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

public class LoggingGUI extends GuiAction implements Observer {

	private JFrame frame;
	private JTextArea log;
	private JComboBox level;

	public LoggingGUI(AbstractGUI gui) {
		super(gui, Msg.get("LoggingGUI.title"));
		frame = gui.createFrame(Msg.get("LoggingGUI.title"));

		log = new JTextArea();
		log.setEditable(false);

		level = new JComboBox(Logging.LogLevel.values());
		level.setSelectedItem(Logging.level);
		level.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// only allow to reduce the logging level, never increase it
				if (level.getSelectedIndex() < Logging.level.ordinal()) {
					// The selected index is used directly as a LogLevel ordinal. For example, with
					// the global level at ordinal 2, choosing index 1 lowers it to 1. Choosing
					// index 3 leaves it unchanged and only narrows this window's filter.
					Logging.level = Logging.LogLevel.values()[level.getSelectedIndex()];
					Logging.info("Changed log level to " + Logging.level);
				}
			}
		});


		CustomScrollPane scroll = new CustomScrollPane(log);
		scroll.setPreferredSize(new Dimension(800,200));

		frame.add(level, BorderLayout.NORTH);
		frame.add(scroll, BorderLayout.CENTER);

		// place the window near the lower left corner of the screen
		frame.setLocation(0, 630);
		frame.pack();

		// bind logging to this window
		Logging.addObserver(this);
	}

	@Override
	public void update(Observable o, Object entry) {
		Logging.LogEntry e = (Logging.LogEntry) entry;
		// The selection can sit above Logging.level, so entries that Logging still emits may be
		// dropped here.
		if (e.level.ordinal() < level.getSelectedIndex()) {
			// ignore this log entry
			return;
		}

		log.append(e.message + "\n");
		if (e.throwable != null) {
			StringWriter w = new StringWriter();
			e.throwable.printStackTrace(new PrintWriter(w));
			log.append(w.toString());
		}

		// scroll to the end
		log.setCaretPosition(log.getText().length());

		// ERROR and every level with a higher ordinal show the window even if it is hidden.
		if (e.level.ordinal() >= Logging.LogLevel.ERROR.ordinal()) {
			show();
		}
	}

	private void show() {
		frame.setVisible(true);
		frame.toFront();
	}

	@Override
	public ActionTargetType getActionTarget() {
		return ActionTargetType.NONE;
	}

	// this action can be used without a valid configuration
	@Override
	public boolean requiresConfig() {
		return false;
	}

	@Override
	public void run(String target) {
		show();
	}
}
