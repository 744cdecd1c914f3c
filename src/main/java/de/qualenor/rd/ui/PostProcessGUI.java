package de.qualenor.rd.ui;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageStats;
import de.qualenor.rd.InfoHelper;
import de.qualenor.rd.InputImage;
import de.qualenor.rd.InputImageOverlay;
import de.qualenor.rd.InputRegion;
import de.qualenor.rd.LabelScanner;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.ResultImageOverlay;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.storage.SQLiteStorage;
import de.qualenor.rd.utils.MemoryMeter;
import de.qualenor.rd.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PostProcessGUI extends GuiAction {

	/**
	 * Opens the most recently processed directory, and exits without a window when none is stored.
	 */
	public static void main(String[] args) throws IOException {
		AbstractGUI gui = new AbstractGUI();

		// open window for the most recently processed directory
		String dirname = gui.getStoredDirname();
		if (dirname == null || dirname.isEmpty()) {
			return;
		}

		PostProcessGUI app = new PostProcessGUI(gui, false);
		app.run(dirname);
	}

	/**
	 * A placeholder image to be used while the used image is uninitialized.
	 *
	 * Used to avoid null pointer exceptions.
	 */
	public static BufferedImage PLACEHOLDER = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);

	/**
	 * List of input images
	 */
	private List<ImageStats> imageList;

	/**
	 * Index of currently show element in imagePanel
	 */
	private int currentIndex;

	/**
	 * Current input image
	 */
	private InputImage currentInput;

	/**
	 * Main frame for the PostProcessGUI application.
	 */
	private JFrame frame;

	/**
	 * Table of all available images and their status/information.
	 */
	private ImageTable listTable;

	/**
	 * Panel to show all information to user and allow him to interact with image
	 * and the processing results.
	 */
	private InfoPanel imagePanel;

	/**
	 * Controller for the post processing operation.
	 */
	private PostProcessController controller;

	/**
	 * An instance of the resultImageOverlay to render the result
	 * to the image panel as a see-trough overlay.
	 */
	private ResultImageOverlay resultOverlay;

	/**
	 * An instance of the inputImageOverlay to render the current input image
	 * data as see-through overlay.
	 */
	private InputImageOverlay inputOverlay;

	/**
	 * True if an image replacement is in progress. No further image replacement
	 * allowed while busy is true.
	 */
	private volatile boolean busy = false;

	/**
	 * If PostProcessGUI is used as manual action, actionTarget is PATH to allow
	 * to operate on a single file, otherwise it operates on directories only.
	 */
	private ActionTargetType actionTarget = ActionTargetType.STORED_DIRECTORY;

	private ContainerPanel container;

	public PostProcessGUI(AbstractGUI gui, boolean showOpenDialog) {
		super(gui, Msg.get("PostProcessGUI.title"));
		if (showOpenDialog) {
			this.actionTarget = ActionTargetType.PATH;
			setName(Msg.get("PostProcessGUI.manualTitle"));
		}
	}

	@Override
	public ActionTargetType getActionTarget() {
		return actionTarget;
	}

	@Override
	public boolean requiresConfig() {
		return true;
	}

	/**
	 * Returns one entry per image in the directory. A stored entry with an equal filename replaces
	 * the fresh one. On an IOException the entries collected so far are returned, possibly none.
	 */
	protected List<ImageStats> createImageStats(String dirname) {
		SQLiteStorage storage = new SQLiteStorage();
		List<ImageStats> dbStats = storage.loadImageStats(dirname);
		storage.close();

		// create an ImageStats entry for every image in the directory,
		// preferring the stored information where available
		List<ImageStats> stats = new ArrayList<ImageStats>();
		try {
			for (InputImage img : InputImage.forDirectory(dirname)) {

				double scale = img.getScale();
				// Fresh entries count the input regions as groups and start with zero roots.
				int groupNum = img.getRegions().size();
				int rootNum = 0;
				ImageStats s = new ImageStats(img.getFilename(), scale, groupNum, rootNum, false);

				// try to find existing information
				for (ImageStats dbs : dbStats) {
					// entries are matched by filename
					if (dbs.filename.equals(s.filename)) {
						s = dbs;
						break; // found it, don't iterate over the other images
					}
				}

				stats.add(s);
			}
		} catch (IOException e) {
			// unexpected error
			Logging.error(Msg.get("PostProcessGUI.errorOnLoad", dirname), e);
		}

		return stats;
	}

	/**
	 * Must be called with currentInput: the size check reads currentInput's regions while the loop
	 * reads img's.
	 */
	protected ImageResult getImageResult(InputImage img) {
		SQLiteStorage storage = new SQLiteStorage();
		ImageResult result = storage.loadRoots(img.getFilename());
		storage.close();

		// make sure there is an empty default result set
		if (result == null) {
			result = new ImageResult(img.getFilename(), img.getScale());
		}

		/**
		 * Make sure at least all regions from the input set are shown as
		 * RootGroup items in the result, even if not all have available
		 * result data.
		 */
		List<InputRegion> regions = currentInput.getRegions();
		// Rebuilds only when the counts differ. Each region index gets its stored group or a new
		// NOT_FOUND group, and stored groups with other ids are dropped. Example: 3 regions,
		// stored ids 0 and 2 give [stored 0, new 1, stored 2].
		if (result.groups.size() != regions.size()) {
			List<RootGroup> groups = new ArrayList<RootGroup>();
			for (int i=0; i<img.getRegions().size(); i++) {
				RootGroup group = new RootGroup(i);
				group.label = LabelScanner.NOT_FOUND;

				// search result data for current region
				for (RootGroup g : result.groups) {
					if (g.regionId == i) {
						group = g;
						break;
					}
				}
				groups.add(group);
			}
			result.groups = groups;
		}

		return result;
	}

	/**
	 * Entry point.
	 *
	 * @param pathname
	 *  either the name of a directory containing images or a specific
	 *  image filename.
	 */
	@Override
	public void run(String pathname) {

		// bring an already open window to front
		if (frame != null && frame.isShowing()) {
			frame.toFront();
			return;
		}

		File path = new File(pathname);

		String dirname = pathname;
		// For a file, its directory is listed, and the file is preselected below only if its name
		// equals pathname exactly.
		if (!path.isDirectory()) {
			dirname = path.getParent();
		}

		imageList = createImageStats(dirname);

		// don't do anything if there is not a single file to show
		if (imageList.size() == 0) {
			AbstractGUI.showMessage(Msg.get("emptyDirectory", pathname));
			return;
		}

		// Starting at -1 lets the first updateImage pass the outdated and redundant checks and
		// skips the save prompt.
		currentIndex = -1;

		frame = gui.createFrame(Msg.get("PostProcessGUI.title"));

		inputOverlay = new InputImageOverlay();
		resultOverlay = new ResultImageOverlay();

		// the infoPanel is the main part to display all information to the user
		// and allows him to interact with the detection results
		imagePanel = new InfoPanel(PLACEHOLDER, inputOverlay, resultOverlay);

		// a table to list the available images and status for processing
		// this table mainly works as side bar component.
		listTable = new ImageTable(imageList, this);

		// a button bar for the available actions
		ButtonPanel buttons = new ButtonPanel();

		// a status bar to show notices and current actions to user
		StatusBar status = new StatusBar();

		// controller instance to handle user input
		controller = new PostProcessController(imagePanel, buttons, status, frame);

		// install hotkeys for the PostProcessGUI window
		new GlobalKeyListener(imagePanel) {

			/**
			 * Special keys for post processing
			 */
			@Override
			protected boolean handleKeyReleased(KeyEvent e) {
				// Ctrl/Cmd+S saves and stays on the current image: the follow-up updateImage(old,
				// currentIndex) is ignored as redundant. The key is consumed even when nothing
				// changed.
				if (e.getKeyCode() == KeyEvent.VK_S && SwingUtils.isCommandModifier(e)) {
					// save current changes
					if (controller.hasChanges()) {
						saveChanges(currentIndex);
					}
					return true;
				}
				return false;
			}

		};

		// compose above components into a single panel to be added to the frame
		container = new ContainerPanel();
		container.setInfoPanel(imagePanel);
		container.setButtonPanel(buttons);
		container.setStatusBar(status);
		container.setSideBar(new CustomScrollPane(listTable));

		frame.add(container, BorderLayout.CENTER);
		frame.setSize(Style.DEFAULT_FRAME_SIZE);

		// Defaults to the first image when pathname names a directory or matches no entry.
		int startIndex = 0;
		for (ImageStats i : imageList) {
			if (i.filename.equals(pathname)) {
				startIndex = imageList.indexOf(i);
				break;
			}
		}

		updateImage(startIndex);

		frame.setVisible(true);
		imagePanel.center();
	}

	/**
	 * Called by the table when a new line is selected by user.
	 *
	 * @param to index of the new entry to handle
	 */
	public void updateImage(final int to) {
		updateImage(currentIndex, to);
	}

	/**
	 * from is the index the caller last saw. If another change moved currentIndex meanwhile, this
	 * request is dropped.
	 */
	public void updateImage(int from, final int to) {
		if (currentIndex != from || currentIndex == to) {
			// ignore outdated or redundant updates
			return;
		}

		if (busy) {
			// reject the change while another operation is still running
			Logging.info(Msg.get("PostProcessGUI.inProgress"));
			// The table has already moved its selection, so it is reset to the image still shown.
			listTable.setSelectedRow(currentIndex);
			return;
		}

		if (controller.hasChanges() && currentIndex >= 0) {

			// user has changed some regions, thus it may be a good idea to
			// store the changes before showing the new image

			// make sure selection is still highlighting the current line
			listTable.setSelectedRow(currentIndex);

			int result = AbstractGUI.showQuestion(Msg.get("PostProcessGUI.saveChangesTo", imageList.get(currentIndex).getShortFilename()));
			if (result == JOptionPane.CANCEL_OPTION) {
				// revert change in table by not refreshing the image
				return;
			}

			// Any answer other than YES or CANCEL continues below and loads the new image without
			// saving.
			if (result == JOptionPane.YES_OPTION) {
				// the image is changed after saving has completed
				saveChanges(to);
				return;
			}
		}

		// do a memory pre-test before opening a new image to avoid
		// a complete crash of the application.
		if (MemoryMeter.estimateMemAvailable("postProcessChangeImage") == MemoryMeter.MemoryStatus.INSUFFICIENT) {
			String msg = Msg.get("PostProcessGUI.insufficientMemory");
			Logging.warn(msg);
			AbstractGUI.showMessage(msg);
			return;
		}

		// Set on the calling thread before the worker starts, so an immediate second request is
		// already rejected.
		busy = true;
		// Loading runs off the event dispatch thread. The UI updates are handed back through
		// invokeAndWait.
		new Thread() {
			@Override
			public void run() {

				long time = System.currentTimeMillis();
				MemoryMeter.watchMemUsage("postProcessChangeImage");

				if (currentInput != null) {
					// The old image is flushed before loading the next one to free its memory
					// first.
					currentInput.flush();
				}

				String filename = imageList.get(to).filename;
				String shortFilename = imageList.get(to).getShortFilename();
				final String status = Msg.get("PostProcessGUI.loadingImage", shortFilename);
				Logging.info(status);

				// show the given message in a popup to give visual feedback
				container.setMessage(status + "...");

				// now open the displayed image
				try {
					// new instance to get rid of all buffer from the old element
					currentInput = InputImage.forFilename(filename);
				} catch (IOException e) {
					// On failure currentIndex keeps its old value and busy is cleared, so the user
					// can pick another image.
					Logging.error(Msg.get("PostProcessGUI.errorOnLoad", filename), e);
					container.setMessage(null);
					busy = false;
					return;
				}

				Logging.info(Msg.get("PostProcessGUI.loadingResults"));
				ImageResult result = getImageResult(currentInput);

				// The index changes only after the image has loaded, so the table and the
				// outdated-request check follow the image actually shown.
				currentIndex = to;

				controller.setInput(currentInput);
				controller.setResult(result);

				inputOverlay.setInput(currentInput);
				resultOverlay.setResult(result);

				imagePanel.setBackgroundImage(currentInput.getImage());

				// run the UI updates on the event dispatch thread and wait for them
				SwingUtils.invokeAndWait(new Runnable() {

					@Override
					public void run() {

						imagePanel.requestFocus();
						imagePanel.refresh();

						// focus on selected item
						listTable.setSelectedRow(currentIndex);

						// update window title
						frame.setTitle(Msg.get("PostProcessGUI.title") + " - " + currentInput.getFilename());

						MemoryMeter.saveMemUsage("postProcessChangeImage");

						Logging.info(Msg.get("done"));
						// Example: 2345 ms is printed as "(2.345s)" in an English locale.
						Logging.info("(" + NumberFormat.getInstance().format((System.currentTimeMillis() - time) / 1000.0) + "s)");

						container.setMessage(null);

						// busy is cleared only after the event thread has finished the display
						// updates.
						busy = false;
					}
				});
			}
		}.start();
	}

	/**
	 * Saves the current result, then shows nextIndex. Does nothing while another load or save is
	 * running.
	 */
	private void saveChanges(final int nextIndex) {
		if (busy) {
			return;
		}

		// Captured before the asynchronous save so that updateImage's from check matches the image
		// that was saved.
		final int old = currentIndex;

		ProgressMonitorHelper pmh = new ProgressMonitorHelper(Msg.get("PostProcessGUI.savingChanges"), true) {

			@Override
			public void action(ProgressMonitorHelper pmh) {

				pmh.setProgress(0.1);
				pmh.setNote(Msg.get("PostProcessGUI.exportingStatus"));

				try {
					// A failed export is only logged. The roots are still stored afterwards.
					InfoHelper.exportInfo(
						currentInput.getResultFilename(),
						currentInput.getImage(),
						resultOverlay);
				} catch (IOException e1) {
					Logging.error("Couldn't write the result image " + currentInput.getResultFilename(), e1);
				}

				pmh.setProgress(0.5);
				pmh.setNote(Msg.get("PostProcessGUI.savingChanges"));

				SQLiteStorage storage = new SQLiteStorage();

				storage.storeRoots(controller.getResult());

				// always create a new storage instance for every operation
				// and close it after the operation is completed.
				storage.close();

				pmh.setProgress(0.9);
				pmh.setNote(Msg.get("PostProcessGUI.refreshingDisplay"));

				// also update the corresponding result information in the table
				listTable.updateRow(currentIndex, controller.getResult());

				// reset hasChanges state, allow to continue
				controller.reset();
				// Must be cleared before updateImage, which rejects every request while busy is
				// set.
				busy = false;

				// continue with the requested image
				updateImage(old, nextIndex);
			}
		};

		// block image changes while saving
		busy = true;
		pmh.start();
	}
}
