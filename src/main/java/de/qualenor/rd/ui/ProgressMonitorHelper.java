/*
 * Runs a subclass-supplied action on a background thread while a dialog shows a message, a note
 * line, a progress bar and elapsed and estimated remaining time. The constructor builds and shows
 * the dialog in state NEW. The action does not run until start is called, either by the Start
 * button or directly. start marks the state STARTED, starts a one-second timer and launches a
 * worker that calls action and then finish. The action reports through setProgress and setNote,
 * which hand widget updates to the event thread. It should poll isCanceled, because Cancel only
 * changes the shared volatile state and does not stop the worker.
 */
package de.qualenor.rd.ui;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.utils.SwingUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Helper to manage common monitoring tasks
 * 
 * * Show an indeterminate progress bar, if progress is zero
 * * Automatically live time / time-to-go label
 *
 */
public abstract class ProgressMonitorHelper {

	/**
	 * Last fraction passed to setProgress while running, normally 0 to 1. The timer reads it to
	 * estimate remaining time.
	 */
	private double progress;
	private long startTime;

	private JDialog dialog;
	private JLabel noteLabel;
	private JLabel timeLabel;
	private JProgressBar progressBar;
	private JButton startButton;
	private JButton cancelButton;
	private JButton closeButton;
	/**
	 * The event thread writes this in cancel while the worker reads it in isCanceled and
	 * setProgress, so writes must be visible across threads.
	 */
	private volatile State state;
	private Timer timeLabelTimer;
	private boolean autoClose;
	private Thread worker;
	
	/**
	 * Demo with 20 steps of 200 ms that stops early on cancel. It begins only when Start is
	 * clicked.
	 */
	public static void main(String[] args) {
		new ProgressMonitorHelper("Exporting roots into CSV file...") {
			@Override
			public void action(ProgressMonitorHelper pmh) {
				for ( int i=0; i<20; i++ ) {
					pmh.setProgress(1.0 * i / 20);
					SwingUtils.sleep(200);
					if ( pmh.isCanceled() ) {
						break;
					}
				}
			}
		};
	}
	
	public enum State {
		NEW, STARTED, CANCELLED, FINISHED
	};

	public ProgressMonitorHelper(String message) {
		this(message, false);
	}

	public ProgressMonitorHelper(String message, boolean autoClose) {
		initDialog(message);
		state = State.NEW;
		dialog.setVisible(true);
		this.autoClose = autoClose;
	}

	public abstract void action(ProgressMonitorHelper pmh);

	private void initDialog(String message) {
		// One growing centre column between 10dlu margins. The message, note, bar and button bar
		// sit in column 2, rows 2, 4, 6 and 8, with gaps between them.
		FormLayout layout = new FormLayout(
				"10dlu,pref:grow,10dlu",
				"10dlu,pref,5dlu,pref,5dlu,pref,10dlu,pref,10dlu");
		PanelBuilder b = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		JLabel messageLabel = new JLabel(message);
		// A single space keeps the note row at text height before any note arrives.
		noteLabel = new JLabel(" ");
		progressBar = new JProgressBar();

		b.add(messageLabel, cc.xy(2, 2));
		b.add(noteLabel, cc.xy(2, 4));
		b.add(progressBar, cc.xy(2, 6));

		ButtonBarBuilder b2 = new ButtonBarBuilder();
		startButton = new JButton(Msg.get("ProgressMonitorHelper.start"));
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		cancelButton = new JButton(Msg.get("cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		closeButton = new JButton(Msg.get("close"));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		timeLabel = new JLabel();
		timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		b2.addGlue();
		b2.addGridded(timeLabel);
		b2.addGridded(startButton);
		b2.addGridded(cancelButton);
		b2.addGridded(closeButton);

		b.add(b2.getPanel(), cc.xy(2, 8));

		dialog = new JDialog();
		dialog.setTitle(RootDetectionGUI.APP_TITLE);
		dialog.setMinimumSize(new Dimension(200, 100));
		dialog.add(b.getPanel());
		dialog.pack();

		// Fires every second on the event thread and shows the elapsed time and the estimated time
		// left as "m:ss (m:ss)".
		timeLabelTimer = new Timer(1000, new ActionListener() {

			NumberFormat prenull = new DecimalFormat("00");

			private String format(long duration) {
				long totalSeconds = duration / 1000;
				
				// For example, 125000 ms gives 125 s, min 2 and sec 5, so the text is "2:05".
				// Minutes are not wrapped into hours.
				int min = (int)(totalSeconds / 60); 
				int sec = (int)(totalSeconds - min * 60);
				
				return min + ":" + prenull.format(sec);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				double p = getProgress();

				long duration = System.currentTimeMillis() - startTime;
				// Remaining time is elapsed / p * (1 - p). For example, 30 s elapsed at p = 0.25
				// gives 90 s. At p = 0 this divides by zero, so the next check forces 0.
				long estimation = Math.round(duration / p * (1.0 - p));
				if ( p == 0 || p == 1 ) {
					estimation = 0L;
				}

				timeLabel.setText(format(duration)+" ("+format(estimation)+")");
			}
		});
		timeLabelTimer.setRepeats(true);
	}

	public double getProgress() {
		return progress;
	}

	/**
	 * Ignored unless STARTED. So after a cancel, finish's setProgress(1) does nothing, while on
	 * normal completion it still fills the bar.
	 */
	public void setProgress(double progress) {
		if ( state != State.STARTED ) {
			return;
		}
		this.progress = progress;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The captured argument is used, not the field. For example, 0.37 becomes 37. A
				// value of 0 switches the bar to indeterminate mode, and any later nonzero value
				// switches it back.
				progressBar.setValue((int) Math.round(progress * 100.00));
				if (progress == 0) {
					progressBar.setIndeterminate(true);
				} else {
					if (progressBar.isIndeterminate()) {
						progressBar.setIndeterminate(false);
					}
				}
			}
		});
	}

	public void setNote(String note) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				noteLabel.setText(note);
				// The dialog is repacked only when the note is wider than the dialog, so it can
				// grow but never shrinks.
				if (noteLabel.getPreferredSize().width > dialog.getSize().width) {
					dialog.pack();
				}
			}
		});
	}

	/**
	 * The Start button is disabled here. STARTED must be set before setProgress(0), or that call
	 * is dropped and the bar never becomes indeterminate. startTime is set before the timer starts
	 * so the first tick measures from now.
	 */
	public void start() {
		worker = new Thread() {
			@Override
			public void run() {
				try {
					action(ProgressMonitorHelper.this);
				} catch (Exception e) {
					Logging.error("", e);
				}
				// Runs on the worker after action returns or throws an Exception, so the timer and
				// buttons are settled either way.
				finish();
			}
		};
		startButton.setEnabled(false);
		state = State.STARTED;
		startTime = System.currentTimeMillis();
		timeLabelTimer.start();
		setProgress(0);
		worker.start();
	}
	
	/**
	 * Blocks the caller until the worker ends. If interrupted, it prints the trace and returns
	 * without waiting further.
	 */
	public void startAndWait() {
		start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void cancel() {
		// In NEW nothing has run, so Cancel only closes. Otherwise it finishes at once on the
		// event thread. The worker continues until its action sees isCanceled, then calls finish
		// again itself.
		if (state == State.NEW) {
			close();
		} else {
			state = State.CANCELLED;
			finish();
		}
	}

	private void finish() {
		setProgress(1);
		// Runs the timer listener once by hand so the label shows the final time before the timer
		// stops. At p = 1 the estimate reads 0:00.
		timeLabelTimer.getActionListeners()[0].actionPerformed(null);
		timeLabelTimer.stop();
		
		startButton.setEnabled(false);
		cancelButton.setEnabled(false);
		closeButton.setEnabled(true);
		// CANCELLED is kept so isCanceled stays true after the run ends.
		if (state != State.CANCELLED) {
			state = State.FINISHED;
		}
		if (autoClose) {
			close();
		}
	}

	private void close() {
		// Closing a running dialog cancels it first, which also sets the state the worker polls.
		if (state == State.STARTED) {
			cancel();
		}
		dialog.dispose();
	}

	public boolean isCanceled() {
		return (state == State.CANCELLED);
	}
}
