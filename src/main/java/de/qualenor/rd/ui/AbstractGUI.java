package de.qualenor.rd.ui;

import de.qualenor.rd.DirStats;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.storage.SQLiteStorage;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Basic event handling and dialogs and app wrapper
 */
public class AbstractGUI extends WindowAdapter {

	/** File to hold program settings */
	public static final String SETTINGS_FILE = ".rootdetection.cfg";

	/** Config entry mapping to the last path the user has used */
	public static final String LAST_PATH = "LAST_PATH";

	/** Result value for showQuestion */
	public static final int YES = JOptionPane.YES_OPTION;

	/** Result value for showQuestion */
	public static final int NO = JOptionPane.NO_OPTION;

	/** Result value for showQuestion */
	public static final int CANCEL = JOptionPane.CANCEL_OPTION;

	/** Store application settings */
	protected Properties settings;

	/** The main JFrame of our application. Stored to close the entire application on close */
	protected JFrame mainFrame;

	/** Other JFrames that the user might have opened */
	protected List<JFrame> frames = new ArrayList<JFrame>();

	public AbstractGUI() {
		/* create settings manager and try loading values from file */
		this.settings = new Properties();
		// On a missing or unreadable file the settings stay empty, so getSetting returns its
		// fallbacks.
		loadSettings();
	}

	protected void initMainFrame() {
		this.mainFrame = createFrame("GUI");
		// Only the main frame has this listener, so only its closing triggers windowClosed.
		mainFrame.addWindowListener(this);
	}

	/**
	 * Open a new window
	 *
	 * @param title		Window title
	 * @return			The frame of the created window
	 */
	public JFrame createFrame(String title) {
		JFrame f = new JFrame(title);
		// Disposing rather than hiding is what makes windowClosed fire for the main frame.
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setLayout(new BorderLayout());
		// Every frame, the main one included, is tracked so closeFrames can reach it.
		frames.add(f);
		return f;
	}

	/**
	 * Callback handler for closing of a frame
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		Logging.info("Exiting.");
		closeFrames();
	}

	/**
	 * Close application
	 */
	protected void exit() {
		// Disposing fires windowClosed through the listener, which then closes all other frames.
		mainFrame.dispose();
	}

	/**
	 * Close all open frames of this GUI
	 */
	protected void closeFrames() {
		Iterator<JFrame> i = frames.iterator();
		while (i.hasNext()) {
			JFrame f = i.next();
			// Removing through the iterator avoids a ConcurrentModificationException. The main
			// frame is skipped because it is the one being disposed already, and the list ends up
			// empty.
			i.remove();
			if (f != mainFrame) {
				f.dispose();
			}
		}
	}

	/**
	 * Get the settings file
	 */
	protected File getSettingsFile() {
		return new File(System.getProperty("user.home"), SETTINGS_FILE);
	}

	/**
	 * Load settings from config file
	 */
	protected void loadSettings() {
		File settingsFile = getSettingsFile();
		try {
			try (BufferedReader reader = new BufferedReader(new FileReader(settingsFile))) {
				settings.load(reader);
			}
		} catch (Exception e) {
			// The first run has no file yet, so this is logged as info and not treated as an
			// error.
			Logging.info("Couldn't load settings " + settingsFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Add a value to the configuration
	 *
	 * @param key		Name of the config variable
	 * @param value		Value of the config variable
	 */
	public void addSetting(String key, String value) {
		// The in-memory value is set even when writing fails. Every call rewrites the whole file.
		settings.setProperty(key, value);
		try {
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(getSettingsFile()))) {
				settings.store(writer, "Rootdetection Settings");
			}
		} catch (IOException e) {
			// Ignore saving issues, settings might not be stored on disk.
		}
	}

	/**
	 * Get a stored config variable
	 *
	 * @param key		Name of the config variable
	 * @param fallback	Fallback to use as default value
	 * @return			The config variable, or if the variable has not been set to the fallback value
	 */
	public String getSetting(String key, String fallback) {
		return settings.getProperty(key, fallback);
	}

	/**
	 * Shortcut for {@link showQuestion(String, boolean)} with cancel option.
	 */
	public static int showQuestion(String message) {
		return showQuestion(message, true);
	}

	/**
	 * Show a question prompt to the user with the given message.
	 *
	 * @param	message		Message to show
	 * @return				One of {@link CANCEL}, {@link YES} or {@link NO} depending on
	 * 						which option was chosen by the user
	 */
	public static int showQuestion(String message, boolean showCancel) {
		Object [] options;
		int type;
		if (showCancel) {
			options = new Object [] {Msg.get("yes"), Msg.get("no"), Msg.get("cancel")};
			type = JOptionPane.YES_NO_CANCEL_OPTION;
		} else {
			options = new Object [] {Msg.get("yes"), Msg.get("no")};
			type = JOptionPane.YES_NO_OPTION;
		}
		return showQuestion(message, options, type);
	}

	/**
	 * Show a question prompt to the user with the given message.
	 *
	 * @param message		Message to show
	 * @param options		options to choose from
	 * @param type			option type of the dialog
	 * @return				one of {@link YES}, {@link NO} or
	 *        {@link CANCEL} depending on which option was chosen by
	 *        the user
	 */
	public static int showQuestion(String message, Object [] options, int type) {
		String title = Msg.get("questionTitle");
		// The result is the index of the chosen option, so the order yes, no, cancel maps to YES,
		// NO and CANCEL. Closing the dialog returns JOptionPane.CLOSED_OPTION, which is none of
		// them. options must not be empty.
		return JOptionPane.showOptionDialog(null, message, title, type, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	}

	/**
	 * Show an information message to the user.
	 *
	 * @param	message		Message to show
	 */
	public static void showMessage(String message) {
		JOptionPane.showMessageDialog(null, message, Msg.get("messageTitle"), JOptionPane.PLAIN_MESSAGE, null);
	}

	/**
	 * Create a JFileChooser dialog opened at the given parent directory
	 *
	 * @param	parent		File (or directory) to open the dialog at
	 * @return				The generated JFileChooser dialog
	 *
	 */
	public static JFileChooser createFileChooser(String parent) {
		JFileChooser jfc = new JFileChooser();

		File dir = new File(parent);
		// For a file path the dialog opens in the file's directory.
		if (dir.isFile()) {
			dir = dir.getParentFile();
		}
		jfc.setCurrentDirectory(dir);

		return jfc;
	}

	/**
	 * Get a filename from the user using a file chooser dialog opened to the given parent directory
	 *
	 * @param parent		File or directory the dialog opens at
	 * @param fallback		Filename to return when no filename has been selected
	 * @return				User selected filename or given fallback when user did not make a selection
	 */
	public String getFilename(String parent, String fallback) {

		JFileChooser jfc = createFileChooser(parent);

		if (jfc.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = jfc.getSelectedFile();
			// The chosen file's directory is remembered so the next dialog opens there.
			addSetting(LAST_PATH, selectedFile.getParent());

			return selectedFile.getPath();
		}

		return fallback;
	}

	/**
	 * Same as {@link getFilename(String, String)} with a dialog opened in the last used directory
	 */
	public String getFilename(String fallback) {
		return getFilename(getSetting(LAST_PATH, "."), fallback);
	}

	/**
	 * Get a directory name from the user using a dialog opened to the given parent directory
	 *
	 * @param parent		File or directory the dialog opens at
	 * @param fallback		Filename to return when no filename has been selected
	 * @return				User selected directory name or given fallback when user did not make a selection
	 */
	public String getDirname(String parent, String fallback) {

		JFileChooser jfc = createFileChooser(parent);
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		if (jfc.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = jfc.getSelectedFile();
			// If a file was picked, its directory is returned instead.
			if (!selectedFile.isDirectory()) {
				selectedFile = selectedFile.getParentFile();
			}

			// The parent is stored so the next dialog shows the chosen directory among its
			// siblings. A filesystem root has no parent, so the root itself is stored.
			addSetting(LAST_PATH, selectedFile.getParent() != null ? selectedFile.getParent() : selectedFile.getPath());
			return selectedFile.getPath();
		}

		return fallback;
	}

	/**
	 * Same as {@link getDirname(String, String)} with a dialog opened in the last used directory
	 */
	public String getDirname(String fallback) {
		return getDirname(getSetting(LAST_PATH, "."), fallback);
	}

	/**
	 * Get a directory or file name from the user using a dialog opened to the given parent directory
	 *
	 * @param parent		File or directory the dialog opens at
	 * @param fallback		Filename to return when no filename has been selected
	 * @return				User selected directory or file name or given fallback when user did not make a selection
	 */
	public String getPath(String parent, String fallback) {

		JFileChooser jfc = createFileChooser(parent);
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		if (jfc.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = jfc.getSelectedFile();

			// This follows the same rule as getDirname, but a picked file is returned as is.
			addSetting(LAST_PATH, selectedFile.getParent() != null ? selectedFile.getParent() : selectedFile.getPath());
			return selectedFile.getPath();
		}

		return fallback;
	}

	/**
	 * Same as {@link getPath(String, String)} with a dialog opened in the last used directory
	 */
	public String getPath(String fallback) {
		return getPath(getSetting(LAST_PATH, "."), fallback);
	}

	/**
	 * Get the directory name of a stored image
	 *
	 * @return		The name of the selected directory
	 */
	public String getStoredDirname() {
		// The default database is opened only to list directories and is closed before the dialog
		// blocks.
		SQLiteStorage s = new SQLiteStorage();
		List<DirStats> dirs = s.loadDirStats();
		s.close();

		String msg = Msg.get("openDirTitle");
		// The dialog returns null on cancel. The first entry is preselected, or nothing when the
		// list is empty.
		DirStats dir = (DirStats) JOptionPane.showInputDialog(mainFrame, msg, msg,
				JOptionPane.PLAIN_MESSAGE, null, dirs.toArray(), dirs.isEmpty() ? null : dirs.get(0));

		if (dir == null) {
			return null;
		}

		return dir.dirname;
	}

	/**
	 * Update method. To be overwritten by implementing classes.
	 */
	public void update() {
	}

}
