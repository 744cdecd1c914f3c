/*
 * Offers a GUI action that exports the stored root measurements of one directory. The user picks a
 * target file and one of four formats in a save dialog: list or group layout, each as CSV or XLS.
 * The chosen exporter then runs inside a progress monitor. Each exporter reads image stats and
 * roots through SQLiteStorage and hands rows to a RowWriter, which owns the target file between
 * open and close. The list layout writes one row per root, while the group layout turns each root
 * group into a column.
 */
package de.qualenor.rd.storage;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageStats;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.Root;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.ui.AbstractGUI;
import de.qualenor.rd.ui.GuiAction;
import de.qualenor.rd.ui.ProgressMonitorHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Export extends GuiAction {   
    
    /**
     * Runs the export for the directory remembered in the GUI settings, and does nothing when none
     * is stored.
     */
    public static void main(String[] args) throws IOException {
        AbstractGUI gui = new AbstractGUI();
        Export e = new Export(gui);
        String dirname = gui.getStoredDirname();
        if (dirname != null && !dirname.isEmpty()) {
            e.run(dirname);
        }
    }
    
    /**
     * getExtension picks the dialog filter and is appended to the chosen name. export writes
     * everything stored for dirname into target and reports progress through pmh.
     */
    public static interface Exporter {
        String getName();
        String getExtension();
        void export(String dirname, File target, ProgressMonitorHelper pmh) throws IOException;
    }
    
    public Export(AbstractGUI gui) {
        super(gui, Msg.get("Export.title")+ELLIPSIS);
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
    public boolean requiresTargetToExist() {
        return false;
    }
    
    @Override
    public void run(final String dirname) {
        // Maps each dialog filter back to its exporter, so the filter selected in the dialog
        // decides the format.
        Map<FileFilter, Exporter> filterMap = new HashMap<>();
        
        Exporter[] exporters = new Exporter[] {
            new ListExporter(new CSVRowWriter()),
            new GroupExporter(new CSVRowWriter()),
            
            new ListExporter(new XLSRowWriter()),
            new GroupExporter(new XLSRowWriter())
        };
        
        JFileChooser jfc = AbstractGUI.createFileChooser(gui.getSetting("LAST_PATH", "."));
        // Without the accept-all filter, the current filter is one of those added below, so the
        // lookup in filterMap finds an exporter.
        jfc.setAcceptAllFileFilterUsed(false);
        
        for (Exporter e : exporters) {
            // Two exporters share each extension, so the format name after the upper-cased
            // extension tells them apart, e.g. "CSV - " followed by the list format name.
            String label = e.getExtension().toUpperCase() + " - " + e.getName();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(label, e.getExtension());
            jfc.addChoosableFileFilter(filter);
            filterMap.put(filter, e);
        }
        
        File selected;
        Exporter exporter;
        
        // Proposes the directory's last path component as the file name. The extension is added
        // only after approval.
        jfc.setSelectedFile(new File(new File(dirname).getName()));
        // Shows the dialog again while the chosen file exists and the overwrite question gets any
        // answer other than 0. Cancelling the dialog ends the action without exporting.
        do {
            int result = jfc.showSaveDialog(null);
            if (result != JFileChooser.APPROVE_OPTION) return;
            
            selected = jfc.getSelectedFile();
            
            exporter = filterMap.get(jfc.getFileFilter());
            
            String ext = "." + exporter.getExtension();
            
            // The check ignores case, so "data.CSV" is kept as it is, while "data" becomes
            // "data.csv".
            if (!selected.getName().toLowerCase().endsWith(ext)) {
                selected = new File(selected.getPath() + ext);
            }
            
        } while (selected.exists() && AbstractGUI.showQuestion(Msg.get("Export.overwriteWarn", selected.getName()), false) != 0);
        
        // Final copies, because the anonymous progress class captures them.
        final File target = selected;
        final Exporter exp = exporter;
        
        // The export runs once start() is called. An IOException from it is only printed to the
        // error stream here.
        new ProgressMonitorHelper(Msg.get("Export.statusExporting", dirname)) {
            @Override
            public void action(ProgressMonitorHelper pmh) {
                pmh.setProgress(0d);
                try {
                    exp.export(dirname, target, pmh);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Writes a fixed header row and then one row per root across all images of the directory.
     */
    public static class ListExporter implements Exporter {
        private RowWriter w;
        
        public ListExporter(RowWriter w) {
            this.w = w;
        }
        
        @Override
        public String getName() {
            return Msg.get("Export.listFormat");
        }
        
        @Override
        public String getExtension() {
            return w.getExtension();
        }

        @Override
        public void export(String dirname, File target, ProgressMonitorHelper pmh) throws IOException {
            ImageResult result;
            
            w.open(target);
            
            // Seven header fields, matching the seven values written per root below.
            w.writeRow(new String[] {"Nr", "Filename", "RootNr", "Label", "Desc", "LengthPx", "LengthMM"});
            
            SQLiteStorage storage = new SQLiteStorage();
            
            // abscount numbers roots across the whole export, while count restarts at 1 for each
            // image.
            int abscount = 0;
            int filecount = 0;
            
            List<ImageStats> statsList = storage.loadImageStats(dirname);
            
            for (ImageStats s : statsList) {
                pmh.setNote(s.getShortFilename());
                // Progress is the share of images already begun, e.g. the third of four images
                // reports 2/4 = 0.5. Within this loop it never reaches 1.
                pmh.setProgress(1d * filecount / statsList.size());
                filecount++;
                int count = 0;
                try {
                    // loadRoots returns null when no image matches. Reading groups from null then
                    // throws, the catch below handles it, and that image is skipped.
                    result = storage.loadRoots(s.filename);
                    for (RootGroup group : result.groups) {
                        for (Root r : group.roots) {
                            // Cancelling is checked per root, and the writer and the storage are
                            // closed before returning, which leaves a partial file.
                            if (pmh.isCanceled()) {
                                w.close();
                                storage.close();
                                return;
                            }
                            
                            abscount++;
                            count++;
                            // The last value is the pixel length times the image scale, e.g. 120
                            // px at scale 0.05 gives 6.
                            w.writeRow(new Object[] {
                                abscount,
                                s.getShortFilename(),
                                count,
                                group.label,
                                r.label,
                                r.length,
                                r.length * result.scale
                            });
                        }
                    }
                } catch (Exception e) {
                    // An error is logged and the loop goes on with the next image, so the file can
                    // lack some or all of that image's roots.
                    Logging.error("Error while exporting data", e);
                }
            }
            
            w.close();
            storage.close();
        }
        
    }
    
    /**
     * Collects each root group as a column, then writes the columns side by side row by row. A
     * column holds the short file name, the group label and then the scaled root lengths. Being a
     * non-static inner class, it needs an enclosing Export instance.
     */
    public class GroupExporter implements Exporter {
        private RowWriter w;
        
        public GroupExporter(RowWriter w) {
            this.w = w;
        }
        
        @Override
        public String getName() {
            return Msg.get("Export.groupFormat");
        }
        
        @Override
        public String getExtension() {
            return w.getExtension();
        }

        @Override
        public void export(String dirname, File target, ProgressMonitorHelper pmh) throws IOException {
            ImageResult result;
            
            SQLiteStorage storage = new SQLiteStorage();
            
            // Tracks the longest column, including its two heading cells, e.g. groups with 3 and 5
            // roots give 7 rows.
            int rows = 0;
            
            int filecount = 0;
            
            List<List<Object>> columns = new ArrayList<>();
            
            // All data is gathered in memory first. The writer opens only after the storage is
            // closed, so a failure partway still writes the columns collected so far.
            try {
                List<ImageStats> statsList = storage.loadImageStats(dirname);
                for (ImageStats s : statsList) {
                    pmh.setNote(s.getShortFilename());
                    pmh.setProgress(1d * filecount / statsList.size());
                    filecount++;
        
                    result = storage.loadRoots(s.filename);
                    for (RootGroup group : result.groups) {
                        List<Object> column = new ArrayList<>();
                        columns.add(column);
                        
                        column.add(s.getShortFilename());
                        column.add(group.label);
                        
                        for (Root r : group.roots) {
                            // Only scaled lengths go into group columns, with no pixel lengths or
                            // root labels.
                            column.add(r.length * result.scale);
                        }
                        
                        rows = Math.max(rows, column.size());
                    }
                }
            } catch (Exception e) {
                Logging.info("Error while exporting csv", e);
            }
            
            storage.close();
            
            w.open(target);
            
            for (int r = 0; r < rows; r++) {
                Object[] row = new Object[columns.size()];
                for (int c = 0; c < row.length; c++) {
                    List<Object> column = columns.get(c);
                    // Cells past the end of a shorter column stay null, which CSVRowWriter writes
                    // as an empty field.
                    if (column.size() > r) {
                        row[c] = column.get(r);
                    }
                }
                w.writeRow(row);
            }
            
            w.close();
        }
        
    }
}
