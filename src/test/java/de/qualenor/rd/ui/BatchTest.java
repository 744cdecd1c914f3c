/*
 * Runs the batch tracer and the directory chooser the way a user would. The first test starts the
 * batch on a copied example directory, waits for the GUI's update signal, and checks both the
 * traced results in the database and the result image written to the output folder. The second
 * answers a file chooser opened on the event thread, then checks the returned path and the stored
 * last path.
 */
package de.qualenor.rd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.TestSupport;
import de.qualenor.rd.storage.SQLiteStorage;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BatchTest extends TestSupport.WindowTest {

    @Test
    public void tracesTheExampleIntoTheDatabaseAndAResultImage() throws Exception {
        File dir = TestSupport.exampleDir(tmp);
        TestSupport.TestGUI gui = new TestSupport.TestGUI();

        new RootTracerBatch(gui).run(dir.getPath());
        // Tracing can take a while, so up to 60 seconds are allowed.
        assertTrue(gui.updated.await(60, TimeUnit.SECONDS));

        SQLiteStorage storage = new SQLiteStorage();
        List<ImageResult> results = storage.loadAllRoots(dir.getPath());
        storage.close();
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).groups.size());
        RootGroup group = results.get(0).groups.get(0);
        assertEquals("Demo;Plate;1", group.label);
        // The measure line is found near y 300, within 5 pixels.
        assertEquals(300, group.measureLine.start.y, 5);

        // the four roots of the example, from left to right
        double[] seen = {195, 315, 400, 250};
        assertEquals(seen.length, group.roots.size());
        for (int i = 0; i < seen.length; i++) {
            // Each length may be off by up to 40, since tracing is not exact. The order is checked
            // by index.
            assertEquals(seen[i], group.roots.get(i).length, 40);
        }
        // The batch also writes a result image into the output subfolder, named after the input
        // with "_result.jpg" appended.
        assertTrue(new File(dir, "output/demo_red_small.jpg_result.jpg").isFile());
    }

    @Test
    public void aFileSystemRootCanBeChosenAsDirectory() throws Exception {
        File settingsFile = new File(tmp.getRoot(), "settings.cfg");
        // Points the settings at a temporary file, so the chosen path is written there.
        TestSupport.TestGUI gui = new TestSupport.TestGUI() {
            @Override
            protected File getSettingsFile() {
                return settingsFile;
            }
        };
        String[] chosen = new String[1];
        // Called later on the event thread because it blocks until the chooser closes. One-element
        // arrays carry values out of the lambdas.
        SwingUtilities.invokeLater(() -> chosen[0] = gui.getDirname(tmp.getRoot().getPath(), null));
        JFileChooser[] jfc = new JFileChooser[1];
        // Polls until a showing window contains the chooser, and keeps that chooser.
        TestSupport.await(() -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && (jfc[0] = TestSupport.find(w, JFileChooser.class)) != null));
        TestSupport.onEdt(() -> {
            jfc[0].setSelectedFile(new File("/"));
            jfc[0].approveSelection();
        });
        TestSupport.await(() -> chosen[0] != null);
        assertEquals("/", chosen[0]);
        // The choice is also stored as the last path.
        assertEquals("/", gui.getSetting(AbstractGUI.LAST_PATH, null));
    }
}
