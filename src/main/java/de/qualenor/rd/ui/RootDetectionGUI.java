/*
 * Main window that lists stored directory statistics from SQLite in a table, with a memory meter
 * below it and a menu of actions. The constructor sets the message locale from the stored LANG
 * setting, falling back to the system language. It then loads the table, builds the frame and
 * menu, and shows the window at 800x600. The table is reloaded from a fresh storage connection in
 * three cases: when any frame made through createFrame closes, when update is called, and from the
 * View menu. The selected table row supplies the directory that actions use as the stored dirname.
 */
package de.qualenor.rd.ui;

import de.qualenor.rd.Msg;
import de.qualenor.rd.Settings;
import de.qualenor.rd.storage.Export;
import de.qualenor.rd.storage.SQLiteStorage;
import de.qualenor.rd.storage.SQLiteUpgrade;
import de.qualenor.rd.utils.MemoryMeter;
import de.qualenor.rd.utils.SeeThroughPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

public class RootDetectionGUI extends AbstractGUI {

	public static void main(String[] args) {
		new RootDetectionGUI();
	}

	/**
	 * Read from the settings with a snapshot default. APP_TITLE embeds it and also titles
	 * ProgressMonitorHelper dialogs.
	 */
	public static final String VERSION = Settings.getProperty("software_version", "0.0.0-SNAPSHOT");
	public static final String APP_TITLE = Msg.get("RootDetectionGUI.appTitle", VERSION);
	/**
	 * Settings key holding the chosen language code.
	 */
	public static final String LANG = "LANG";

	protected DirTable dirTable;

	public RootDetectionGUI() {
		// The locale is set before the menu is built so its labels use the chosen language. The
		// storage is closed as soon as the stats are loaded.
		Msg.setLocale(new Locale(getSetting(LANG, Locale.getDefault().getLanguage())));
		SQLiteStorage storage = new SQLiteStorage();
		dirTable = new DirTable(storage.loadDirStats());
		storage.close();
		initMainFrame();
		mainFrame.setJMenuBar(createMenu());
		mainFrame.pack();
		mainFrame.setSize(800, 600);
		mainFrame.setVisible(true);
	}

	@Override
	protected void initMainFrame() {
		super.initMainFrame();
		mainFrame.setTitle(APP_TITLE);
		mainFrame.getContentPane().add(
				new CustomScrollPane(dirTable),
				BorderLayout.CENTER);
		
		// The meter is shrunk to a 9 pt font and padded by 5 px on each side in the south area.
		MemoryMeter m = new MemoryMeter();
		m.setFont(m.getFont().deriveFont(9.0f));
		int b = 5;
		mainFrame.getContentPane().add(
				SeeThroughPanel.wrap(m, new EmptyBorder(b, b, b, b)),
				BorderLayout.SOUTH);
		
	}

	@Override
	public JFrame createFrame(String title) {
		JFrame f = super.createFrame(title);
		f.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				updateDirList();
			}
		});
		return f;
	}
	/**
	 * Opens and closes its own storage connection on each reload, then repaints the table.
	 */
	protected void updateDirList() {
		SQLiteStorage storage = new SQLiteStorage();
		dirTable.setDirList(storage.loadDirStats());
		storage.close();
		dirTable.repaint();
	}

	@Override
	public void update() {
		super.update();
		updateDirList();
	}

	@Override
	public String getStoredDirname() {
		return dirTable.getSelectedDir();
	}

	protected JMenuBar createMenu() {
		
		// This PostProcessGUI instance, created with false, serves both its menu item and table
		// double clicks. A separate instance created with true is the first menu entry.
		PostProcessGUI postProcessGUI = new PostProcessGUI(this, false);
		dirTable.addMouseListener(new DirTableMouseListener(postProcessGUI));

		JMenu main = new JMenu(Msg.get("RootDetectionGUI.menuAction"));
		main.add(new JMenuItem(new PostProcessGUI(this, true)));
		main.addSeparator();
		main.add(new JMenuItem(new SimpleSetupGUI(this)));
		main.add(new JMenuItem(new RootTracerBatch(this)));
		main.add(new JMenuItem(postProcessGUI));
		main.addSeparator();
		main.add(new JMenuItem(new ExitAction()));

		JMenu view = new JMenu(Msg.get("RootDetectionGUI.menuView"));
		view.add(new JMenuItem(new RefreshDirListAction()));
		
		JMenu export = new JMenu(Msg.get("RootDetectionGUI.menuDatabase"));
		export.add(new JMenuItem(new Export(this)));
		export.add(new JMenuItem(new SQLiteUpgrade(this)));
		
		JMenu extended = new JMenu(Msg.get("RootDetectionGUI.menuExtended"));
		extended.add(new JMenuItem(new LabelGeneratorGUI(this)));
		extended.add(new JMenuItem(new LoggingGUI(this)));

		JMenu help = new JMenu(Msg.get("RootDetectionGUI.menuHelp"));
		help.add(new JMenuItem(new AboutAction()));

		JMenuBar menu = new JMenuBar();
		menu.add(main);
		menu.add(view);
		menu.add(export);
		menu.add(extended);
		menu.add(help);

		return menu;
	}

	/**
	 * A click count of 2 or more runs the shared post-processing action with a null event.
	 */
	private class DirTableMouseListener extends MouseAdapter {
			private PostProcessGUI postProcessGUI;
	
			/**
			 * Allows to hook the post processing GUI into double clicks on
			 * the directory table
			 * 
			 * @param postProcessGUI already instantiated post processing GUI
			 */
			private DirTableMouseListener(PostProcessGUI postProcessGUI) {
				this.postProcessGUI = postProcessGUI;
			}
	
			@Override
			public void mouseClicked(MouseEvent e) {
				if ( e.getClickCount() >= 2 ) {
					postProcessGUI.actionPerformed(null);
				}
			}
		}

	private class ExitAction extends AbstractAction {
		private ExitAction() {
			super(Msg.get("RootDetectionGUI.actionQuit"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit();
		}
	}

	private final class AboutAction extends AbstractAction {
		private AboutAction() {
			super(Msg.get("RootDetectionGUI.actionAbout"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String about = "<html>" + APP_TITLE + "<br>"
					+ Msg.get("RootDetectionGUI.aboutCopyright") + "</html>";
			showMessage(about);
		}
	}

	public class RefreshDirListAction extends AbstractAction {
		private RefreshDirListAction() {
			super(Msg.get("RootDetectionGUI.actionRefreshTable"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			updateDirList();
		}
	}
}
