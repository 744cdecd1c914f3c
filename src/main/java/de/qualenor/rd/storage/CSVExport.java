/*
 * Exports stored root lengths for one directory into a CSV file, as a menu action that needs no
 * configuration. run asks for a target through a save dialog with two CSV filters and repeats the
 * dialog while the chosen file exists and overwriting is declined. The selected filter decides the
 * layout: saveList writes one row per root and saveGrouped writes one column per root group.
 * Either one runs inside a ProgressMonitorHelper, which run starts. Both read image stats and
 * roots from SQLiteStorage and format numbers with the German locale, so decimals use a comma
 * while fields are split by a semicolon.
 */
package de.qualenor.rd.storage;

import com.google.common.base.Joiner;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageStats;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.Root;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.ui.AbstractGUI;
import de.qualenor.rd.ui.GuiAction;
import de.qualenor.rd.ui.ProgressMonitorHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Exports results into a single CSV file.
 * 
 */
public class CSVExport extends GuiAction {
	/**
	 * Public and not final; escape quotes any text that contains the current separator.
	 */
	public static char FIELD_SEP = ';';
	/**
	 * German symbols with the pattern set in the constructor give at most three decimals, a comma
	 * and no grouping, e.g. 1234.5678 becomes "1234,568" and 12.5 becomes "12,5".
	 */
	private NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);

	public static void main(String[] args) throws IOException {
		AbstractGUI gui = new AbstractGUI();
		CSVExport e = new CSVExport(gui);
		String dirname = gui.getStoredDirname();
		if (dirname != null && !dirname.isEmpty()) {
			e.run(dirname);
		}
	}

	public CSVExport(AbstractGUI gui) {
		super(gui, Msg.get("CSVExport.title") + ELLIPSIS);
		((DecimalFormat) nf).applyPattern("#.###");
	}

	@Override
	public ActionTargetType getActionTarget() {
		return ActionTargetType.STORED_DIRECTORY;
	}

	@Override
	public boolean requiresConfig() {
		return false;
	}

	@Override
	public void run(final String dirname) {
		// The dialog opens in the stored LAST_PATH setting, or "." if none is set.
		JFileChooser jfc = AbstractGUI.createFileChooser(gui.getSetting(
				"LAST_PATH", "."));
		jfc.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter groupFormatFilter = new FileNameExtensionFilter(
				Msg.get("CSVExport.groupFormat"), "csv");
		FileNameExtensionFilter listFormatFilter = new FileNameExtensionFilter(
				Msg.get("CSVExport.listFormat"), "csv");
		jfc.addChoosableFileFilter(groupFormatFilter);
		jfc.addChoosableFileFilter(listFormatFilter);
		// Suggests a file named after the directory's last path element, e.g. "/data/run1" gives
		// "run1.csv".
		jfc.setSelectedFile(new File(new File(dirname).getName() + ".csv"));
		File selected;
		// Cancelling returns without exporting; the dialog reopens only while the file exists and
		// the overwrite question is not answered with option 0.
		do {
			if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			selected = jfc.getSelectedFile();
			// The extension check ignores case, so "a.CSV" is kept, while "results" becomes
			// "results.csv".
			if (!selected.getName().toLowerCase().endsWith(".csv")) {
				selected = new File(selected.getPath() + ".csv");
			}
		} while (selected.exists()
				&& AbstractGUI.showQuestion(
						Msg.get("CSVExport.overwriteWarn", selected.getName()), false) != 0);
		final File target = selected;
		// Compares against the filter instance, since both filters accept the same extension.
		final boolean grouped = jfc.getFileFilter() == groupFormatFilter;
		new ProgressMonitorHelper(Msg.get("CSVExport.statusExporting", dirname)) {
			@Override
			public void action(ProgressMonitorHelper pmh) {
				pmh.setProgress(0);
				try {
					if (grouped) {
						saveGrouped(dirname, target, pmh);
					} else {
						saveList(dirname, target, pmh);
					}
				} catch (IOException e) {
					// Write failures are only logged, and the user gets no further message from
					// here.
					Logging.error("Error while exporting csv", e);
				}
			}
		}.start();
	}

	protected void saveList(String dirname, File target, ProgressMonitorHelper pmh)
			throws IOException {
		SQLiteStorage storage = new SQLiteStorage();
		// open output...
		Writer output = new BufferedWriter(new FileWriter(target));
		// write header
		final String[] headerFields = { "Nr", "Filename", "RootNr",
				"Label", "Desc", "LengthPx", "LengthMM" };
		output.write(Joiner.on(FIELD_SEP).join(headerFields));
		output.write("\n");
		// scan files
		int abscount = 0;
		int filecount = 0;
		List<ImageStats> statsList = storage.loadImageStats(dirname);
		for (ImageStats s : statsList) {
			pmh.setNote(s.getShortFilename());
			// Set before the image is processed, so with 4 images progress goes 0, 0.25, 0.5,
			// 0.75.
			pmh.setProgress(1.0 * filecount / statsList.size());
			filecount++;
			int count = 0;
			try {
				ImageResult result = storage.loadRoots(s.filename);
				for (RootGroup group : result.groups) {
					for (Root r : group.roots) {
						// Checked once per root, so cancelling leaves a partial file with the rows
						// written so far.
						if (pmh.isCanceled()) {
							output.close();
							storage.close();
							return;
						}
						++abscount;
						++count;
						output.write("" + abscount);
						output.write(FIELD_SEP);
						output.write(s.getShortFilename());
						output.write(FIELD_SEP);
						output.write("" + count);
						output.write(FIELD_SEP);
						output.write(escape(group.label));
						output.write(FIELD_SEP);
						output.write(escape(r.label));
						output.write(FIELD_SEP);
						output.write(nf.format(r.length));
						output.write(FIELD_SEP);
						// LengthMM is the pixel length times the image's scale from storage.
						output.write(nf.format(r.length * result.scale));
						output.write("\n");
					}
				}
			} catch (IOException e) {
				// Write errors are rethrown, while any other failure loading an image's roots
				// skips only that image.
				throw e;
			} catch (Exception e) {
				// skip images whose roots cannot be loaded
			}
		}
		output.close();
		storage.close();
	}

	protected void saveGrouped(String dirname, File target, ProgressMonitorHelper pmh)
			throws IOException {
		SQLiteStorage storage = new SQLiteStorage();
		int rows = 0;
		// scan files and fill matrix
		int filecount = 0;
		// Each group becomes one column holding the short filename, the group label and then one
		// scaled length per root.
		List<List<String>> columns = new ArrayList<List<String>>();
		try {
			List<ImageStats> statsList = storage.loadImageStats(dirname);
			for (ImageStats s : statsList) {
				pmh.setNote(s.getShortFilename());
				pmh.setProgress(1.0 * filecount / statsList.size());
				filecount++;
				ImageResult result = storage.loadRoots(s.filename);
				for (RootGroup group : result.groups) {
					List<String> column = new ArrayList<String>();
					columns.add(column);
					column.add(escape(s.getShortFilename()));
					column.add(escape(group.label));
					for (Root r : group.roots) {
						column.add(nf.format(r.length * result.scale));
					}
					// rows ends as the tallest column, so every value fits into the transposed
					// output.
					rows = Math.max(rows, column.size());
				}
			}
		} catch (Exception e) {
			Logging.info("Error while exporting csv", e);
		}
		storage.close();
		// open output
		Writer output = new BufferedWriter(new FileWriter(target));
		// Transposes the columns into rows; a column shorter than the current row gives an empty
		// cell, e.g. for columns of 4 and 2 entries, rows 2 and 3 end with "value;".
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns.size(); c++) {
				List<String> column = columns.get(c);
				if (column.size() > r) {
					output.write(column.get(r));
				}
				// A separator goes between columns but not after the last one.
				if (c < columns.size() - 1) {
					output.write(FIELD_SEP);
				}
			}
			output.write("\n");
		}
		output.close();
	}

	/**
	 * Quotes text containing a space, tab, newline, double quote or FIELD_SEP and doubles inner
	 * quotes, e.g. x"y becomes "x""y"; null and empty text become an empty field.
	 */
	private String escape(String txt) {
		if (txt == null || txt.isEmpty()) {
			return "";
		}
		for (char c : new char[] { ' ', '\t', '\n', '"', FIELD_SEP }) {
			if (txt.indexOf(c) >= 0) {
				return "\"" + txt.replace("\"", "\"\"") + "\"";
			}
		}
		return txt;
	}
}
