/*
 * Copies root measurements from an older SQLite result database into the current default store as
 * a GUI action with a progress monitor. run checks the source's schema version and picks a reader.
 * Version 3 files are loaded through SQLiteStorage and stored again result by result. Any other
 * version is read with raw SQL and rebuilt into ImageResult, RootGroup and Root objects. Both
 * readers write into one target storage that run opens before the copy and closes after it, then
 * the GUI is asked to refresh.
 */
package de.qualenor.rd.storage;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.Line;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.Root;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.ui.AbstractGUI;
import de.qualenor.rd.ui.GuiAction;
import de.qualenor.rd.ui.ProgressMonitorHelper;

import java.awt.Point;
import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class SQLiteUpgrade extends GuiAction {

	public static final String DB_FILENAME = SQLiteStorage.DB_FILENAME;

	/**
	 * Formats a fraction as a percentage with at most one decimal, so 0.256 prints as 25.6%.
	 */
	public static DecimalFormat nf = new DecimalFormat("#.#%");

	public SQLiteUpgrade(AbstractGUI gui) {
		super(gui, Msg.get("SQLiteUpgrade.title"));
	}

	@Override
	public ActionTargetType getActionTarget() {
		// The action works on a path chosen by the user, which arrives as the target string in
		// run.
		return ActionTargetType.FILE;
	}

	@Override
	public boolean requiresConfig() {
		return false;
	}

	@Override
	public void run(final String target) {
		new ProgressMonitorHelper(Msg.get("SQLiteUpgrade.statusImport", target)) {

			@Override
			public void action(ProgressMonitorHelper p) {
				File source = new File(target);
				int version = SQLiteStorage.checkDatabaseVersion(source);

				ImageResultIterator iterator;
				// Only version 3 goes through the storage loader; every other value from
				// checkDatabaseVersion falls back to the SQL reader of the old layout.
				if (version == 3) {
					iterator = new ImageResultIterator3();
				} else {
					iterator = new ImageResultIterator0();
				}

				// The no-argument storage is the destination database; it is closed once process
				// returns, whether or not the copy was canceled.
				SQLiteStorage storage = new SQLiteStorage();
				iterator.process(source, storage, p);
				storage.close();

				SQLiteUpgrade.this.gui.update();
			}
		};

	}

	/**
	 * Infrastructure to iterate over different result by reading imports
	 */
	public abstract class ImageResultIterator {

		/**
		 * Process the given import
		 *
		 * @param source	The results to process
		 * @param target	The target db to store in
		 * @param p			The progress monitor
		 */
		public abstract void process(File source, SQLiteStorage target, ProgressMonitorHelper p);
	}

	/**
	 * Read in the given db in version 0 and import into new db
	 */
	public class ImageResultIterator0 extends ImageResultIterator {

		@Override
		public void process(File source, SQLiteStorage target, ProgressMonitorHelper p) {
			// Opened read-only so the source is not altered; the finally block disposes the
			// connection on every path.
			SQLiteConnection conn = new SQLiteConnection(source);
			try {
				conn.openReadonly();

				int filenum = 0;
				// The number of distinct filenames is the denominator for the progress bar below.
				SQLiteStatement st = conn.prepare("SELECT count(distinct filename) from images");
				while (st.step()) {
					filenum = st.columnInt(0);
				}
				st.dispose();

				p.setNote(Msg.get("SQLiteUpgrade.statusConvertOverview", filenum));
				// For each filename only the row with the highest imageid is kept, then joined to
				// its roots and their points. Ordering by image, root and point rowid makes all
				// rows of one image, and of one root, arrive consecutively with points in stored
				// order, which the change detection in the loop relies on. The left joins keep an
				// image with no roots as a row with null root columns.
				st = conn.prepare("SELECT roots.rootid, len, description, x, y, startx, starty, endx, endy, filename "
						+ "FROM (SELECT MAX(imageid) AS id, filename, startx, starty, endx, endy FROM images GROUP BY filename) AS i "
						+ "LEFT JOIN roots ON i.id=roots.imageid "
						+ "LEFT JOIN points ON roots.rootid=points.rootid "
						+ "ORDER BY i.id, roots.rootid, points.rowid");
				int count = 0;

				ImageResult result = null;

				int lastRootId = 0;
				RootGroup group = null;
				int regionId = 0;
				Root root = null;
				// On cancel the loop stops, but the image built so far is still stored after the
				// loop.
				while (st.step() && !p.isCanceled()) {
					int rootId = st.columnInt(0);
					String description = st.columnString(2);
					String filename = st.columnString(9);

					// A filename change means the previous image is complete, so it is stored
					// before a fresh result starts with region ids from 0.
					if (result == null || !result.filename.equals(filename)) {
						/* We have a new image here... save current image and reset */
						if (result != null) {
							target.storeRoots(result);
						}
						// Progress uses the count before incrementing, so with 4 files the images
						// report 0, 0.25, 0.5 and 0.75 while the note shows 1 to 4 of 4.
						double progress = (1.0 * count++ / filenum);
						p.setProgress(progress);
						p.setNote(Msg.get("SQLiteUpgrade.statusConvertImage", filename, count, filenum));
						result = new ImageResult(filename, 1.0);
						regionId = 0;
						group = null;
					}

					// Consecutive rows with the same description share one group; each new
					// description opens a group with the next region id, whose measure line is the
					// image's start and end coordinates.
					if (group == null || !group.label.equals(description)) {
						/* We have a new group here. */

						int sx = st.columnInt(5);
						int sy = st.columnInt(6);
						int ex = st.columnInt(7);
						int ey = st.columnInt(8);

						group = new RootGroup(regionId++);
						group.label = description;
						group.measureLine = new Line(new Point(sx, sy), new Point(ex, ey));

						result.groups.add(group);
					}

					// A null root id comes from the left join on an image without roots; the image
					// and its group are kept but no root is added.
					if (st.columnNull(0)) {
						/* An image without roots. */
						continue;
					}

					// A new root starts when the root id changes; every row, including the first
					// of a root, then adds one point.
					if (root == null || rootId != lastRootId) {
						/* We have a new root here. */
						double len = st.columnDouble(1);

						root = new Root();
						root.length = len;
						root.label = description;
						lastRootId = rootId;

						group.roots.add(root);
					}

					int x = st.columnInt(3);
					int y = st.columnInt(4);
					root.points.add(new Point(x, y));
				}
				if (result != null) {
					target.storeRoots(result);
				}
				st.reset();
				st.dispose();
			} catch (SQLiteException e) {
				// The error is logged rather than thrown, so run still closes the target and
				// refreshes the GUI.
				Logging.error("Couldn't import " + source.getPath(), e);
			} finally {
				conn.dispose();
			}
		}
	}

	/**
	 * Read in the given db in version 3 and import into new db
	 */
	public class ImageResultIterator3 extends ImageResultIterator {

		@Override
		public void process(File sourceFile, SQLiteStorage target, ProgressMonitorHelper p) {
			// All results are loaded into memory at once, and the source is closed before anything
			// is written to the target.
			SQLiteStorage source = new SQLiteStorage(sourceFile);

			p.setNote(Msg.get("SQLiteUpgrade.statusLoad"));
			List<ImageResult> results = source.loadRoots("", new String [] {});
			source.close();
			int count = 0;
			for (ImageResult r : results) {
				if (p.isCanceled()) {
					break;
				}
				// Same progress scheme as the version 0 reader: 0/n before the first result, while
				// the note counts from 1.
				double progress = (1.0 * count++ / results.size());
				p.setProgress(progress);
				p.setNote(Msg.get("SQLiteUpgrade.statusConvertImage", r.filename, count, results.size()));
				target.storeRoots(r);
			}
		}
	}
}
