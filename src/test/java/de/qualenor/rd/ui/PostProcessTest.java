/*
 * Drives the post-processing window through one session on a copied example directory: listing
 * stored counts, removing a root, moving the measure line, switching images and adding a root.
 * Results are stored before the window opens and are read back through a fresh storage after each
 * save. An observer collects log messages so the test can check what the window reports. The steps
 * build on each other, since each save writes every edit made after the previous one.
 */
package de.qualenor.rd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Msg;
import de.qualenor.rd.TestSupport;
import de.qualenor.rd.storage.SQLiteStorage;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.Test;

public class PostProcessTest extends TestSupport.WindowTest {

    /**
     * A new connection each time, so each check reads what is in the database after the latest
     * save.
     */
    private static ImageResult stored(String filename) {
        SQLiteStorage storage = new SQLiteStorage();
        ImageResult result = storage.loadRoots(filename);
        storage.close();
        return result;
    }

    /** Presses Ctrl+S and waits until the saving dialog has closed. */
    private static void save(InfoPanel ip) throws Exception {
        // Ctrl+S, on key release over the image panel, is what triggers saving.
        TestSupport.onEdt(() -> ip.dispatchEvent(new KeyEvent(ip, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S, 's')));
        // Saving shows a dialog; the save counts as done once no dialog is showing.
        TestSupport.await(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));
    }

    @Test
    public void listsStoredCountsAndSavesARemovedRoot() throws Exception {
        File dir = TestSupport.exampleDir(tmp);
        String filename = new File(dir, TestSupport.EXAMPLE.getName()).getPath();
        SQLiteStorage storage = new SQLiteStorage();
        // Two roots in one group at scale 0.25, starting at (110,301) and (360,302).
        storage.storeRoots(TestSupport.result(filename, 0.25, new String[] {"Demo;Plate;1"},
                new int[][][] {{{110, 301}, {120, 480}}, {{360, 302}, {358, 690}}}));
        storage.close();
        // a second image without stored results; the directory's config sets the scale
        File plain = new File(dir, "plate_e.jpg");
        Files.copy(TestSupport.EXAMPLE.toPath(), plain.toPath());
        // The config in the directory gives images without stored results their scale.
        Files.writeString(new File(dir, "config.properties").toPath(), "InputImage.scale = 0.0847\n");
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // Records every log message for the checks on start point searches and on the busy
        // message.
        Logging.addObserver((o, entry) -> log.add(((Logging.LogEntry) entry).message));

        TestSupport.TestGUI gui = new TestSupport.TestGUI();
        PostProcessGUI postProcess = new PostProcessGUI(gui, false);
        postProcess.run(dir.getPath());
        JFrame frame = gui.frames().get(0);
        // The first image is shown once the title ends with its path.
        TestSupport.await(() -> frame.getTitle().endsWith(filename));

        ImageTable table = TestSupport.find(frame, ImageTable.class);
        assertEquals(2, table.getRowCount());
        // Row 0 is the stored image, with 1 group and 2 roots.
        assertEquals(1, table.getValueAt(0, 2));
        assertEquals(2, table.getValueAt(0, 3));
        assertEquals("102", table.getValueAt(0, 4));

        // auto mode: a click on a root start removes the root; Ctrl+S saves
        InfoPanel ip = TestSupport.find(frame, InfoPanel.class);
        // A click on the first root's start point (110,301) removes that root. After saving, one
        // root is left and the table count drops to 1.
        TestSupport.mouse(ip, 110, 301, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
        save(ip);
        assertEquals(1, stored(filename).size());
        assertEquals(1, table.getValueAt(0, 3));

        // measure line mode: dragging an end finds the start points again, a later click alone does not
        String measureLine = Msg.get("PostProcessController.measurelineMode");
        TestSupport.onEdt(() -> TestSupport.button(frame, measureLine).doClick());
        // Pressing at (10,100) grabs the measure line start, and dragging moves it to y 110, which
        // starts a new search for start points. A later click without a drag starts none.
        TestSupport.mouse(ip, 10, 100, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED);
        TestSupport.mouse(ip, 10, 110, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED);
        assertTrue(log.stream().anyMatch(m -> m.endsWith(" start points.")));
        log.clear();
        TestSupport.mouse(ip, 10, 110, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
        assertFalse(log.stream().anyMatch(m -> m.endsWith(" start points.")));
        save(ip);
        // The moved start's y was saved.
        assertEquals(110, stored(filename).groups.get(0).measureLine.start.y);

        // a second selection while the image still loads is turned down
        TestSupport.onEdt(() -> {
            // Both calls run in one event-thread task, so the second one arrives while the first
            // image still loads and is refused with the in-progress message.
            postProcess.updateImage(1);
            postProcess.updateImage(1);
        });
        assertTrue(log.contains(Msg.get("PostProcessGUI.inProgress")));
        TestSupport.await(() -> frame.getTitle().endsWith(plain.getPath()));
        // a root added to the image without stored results is saved with the config's scale
        TestSupport.mouse(ip, 200, 400, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
        save(ip);
        assertEquals(0.0847, stored(plain.getPath()).scale, 1e-9);
    }
}
