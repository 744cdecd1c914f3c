package de.qualenor.rd.ui;

import static org.junit.Assert.assertEquals;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.TestSupport;
import de.qualenor.rd.storage.SQLiteStorage;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

public class PostProcessTest extends TestSupport.WindowTest {

    private static int storedRoots(String filename) {
        SQLiteStorage storage = new SQLiteStorage();
        ImageResult result = storage.loadRoots(filename);
        storage.close();
        return result.size();
    }

    @Test
    public void listsStoredCountsAndSavesARemovedRoot() throws Exception {
        File dir = TestSupport.exampleDir(tmp);
        String filename = new File(dir, TestSupport.EXAMPLE.getName()).getPath();
        SQLiteStorage storage = new SQLiteStorage();
        storage.storeRoots(TestSupport.result(filename, 0.25, new String[] {"Demo;Plate;1"},
                new int[][][] {{{110, 301}, {120, 480}}, {{360, 302}, {358, 690}}}));
        storage.close();

        TestSupport.TestGUI gui = new TestSupport.TestGUI();
        new PostProcessGUI(gui, false).run(dir.getPath());
        JFrame frame = gui.frames().get(0);
        TestSupport.await(() -> frame.getTitle().endsWith(filename));

        ImageTable table = TestSupport.find(frame, ImageTable.class);
        assertEquals(1, table.getRowCount());
        assertEquals(1, table.getValueAt(0, 2));
        assertEquals(2, table.getValueAt(0, 3));
        assertEquals("102", table.getValueAt(0, 4));

        // auto mode: a click on a root start removes the root; Ctrl+S saves
        InfoPanel ip = TestSupport.find(frame, InfoPanel.class);
        TestSupport.mouse(ip, 110, 301, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
        TestSupport.onEdt(() -> ip.dispatchEvent(new KeyEvent(ip, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S, 's')));
        TestSupport.await(() -> storedRoots(filename) == 1);
        assertEquals(1, table.getValueAt(0, 3));
    }
}
