/*
 * Imports older result databases into the default results database through the upgrade action,
 * then checks what was stored. Each test first builds a source file: either a version 0 layout
 * written by hand or a version 3 file written by SQLiteStorage. importAndLoad then runs the
 * action, presses Start, waits for the GUI's update signal and reads back every result under the
 * test directory.
 */
package de.qualenor.rd.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.almworks.sqlite4java.SQLiteConnection;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.Msg;
import de.qualenor.rd.Root;
import de.qualenor.rd.TestSupport;

import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UpgradeTest extends TestSupport.WindowTest {

    /** Imports the file the way the action does once the user pressed Start. */
    private List<ImageResult> importAndLoad(File db, String dirname) throws Exception {
        TestSupport.TestGUI gui = new TestSupport.TestGUI();
        // Shows the progress dialog; nothing is imported until Start is pressed.
        new SQLiteUpgrade(gui).run(db.getPath());
        TestSupport.onEdt(() -> TestSupport.button(Msg.get("ProgressMonitorHelper.start")).doClick());
        // The upgrade signals the GUI when it is done. The wait is capped at 30 seconds, so a
        // stuck import fails the test.
        assertTrue(gui.updated.await(30, TimeUnit.SECONDS));

        SQLiteStorage storage = new SQLiteStorage();
        List<ImageResult> results = storage.loadAllRoots(dirname);
        storage.close();
        return results;
    }

    @Test
    public void importsAVersion0Database() throws Exception {
        String dir = tmp.newFolder().getCanonicalPath();
        File db = new File(tmp.getRoot(), "old.db");
        SQLiteConnection conn = new SQLiteConnection(db).open(true);
        // In version 0 the measure line sits in the images table as startx, starty, endx, endy,
        // and the label sits in each root's description.
        conn.exec("CREATE TABLE images (imageid INTEGER PRIMARY KEY, filename TEXT, startx INT, starty INT, endx INT, endy INT);"
                + "CREATE TABLE roots (rootid INTEGER PRIMARY KEY, imageid INT, len REAL, description TEXT);"
                + "CREATE TABLE points (rootid INT, x INT, y INT);"
                + "INSERT INTO images VALUES (1, '" + dir + "/a.jpg', 10, 100, 500, 102);"
                + "INSERT INTO images VALUES (2, '" + dir + "/b.jpg', 12, 110, 510, 111);"
                // two images without roots
                + "INSERT INTO images VALUES (3, '" + dir + "/c.jpg', 14, 120, 520, 121), (4, '" + dir + "/d.jpg', 16, 130, 530, 131);"
                + "INSERT INTO roots VALUES (1, 1, 50.5, 'P;1'), (2, 1, 60, 'P;1'), (3, 2, 70, 'P;2'), (4, 1, 10, 'Q;1'), (5, 1, 90, 'Q;1');"
                + "INSERT INTO points VALUES (1, 20, 100), (1, 18, 150), (1, 14, 220), (2, 40, 100), (2, 41, 160), (3, 30, 110), (3, 32, 180),"
                + " (4, 60, 100), (5, 80, 100);");
        conn.dispose();

        List<ImageResult> results = importAndLoad(db, dir);
        assertEquals(4, results.size());
        ImageResult a = results.get(0);
        assertEquals(dir + "/a.jpg", a.filename);
        assertEquals("P;1", a.groups.get(0).label);
        assertEquals(new Point(10, 100), a.groups.get(0).measureLine.start);
        Root first = a.groups.get(0).roots.get(0);
        // The stored len is kept rather than recomputed: the points (20,100), (18,150), (14,220)
        // would give about 50.0 + 70.1 = 120.1.
        assertEquals(50.5, first.length, 0);
        // the points in their stored order, one group a label
        assertEquals(Arrays.asList(new Point(20, 100), new Point(18, 150), new Point(14, 220)), first.points);
        // Roots sharing a description on one image form one group. a.jpg gets P;1 with roots 1 and
        // 2 and Q;1 with roots 4 and 5, four roots in all.
        assertEquals(2, a.groups.size());
        assertEquals("Q;1", a.groups.get(1).label);
        assertEquals(4, a.size());
        assertEquals("P;2", results.get(1).groups.get(0).label);
        assertEquals(1, results.get(1).size());
        // Images without roots are still imported, holding no roots.
        assertEquals(0, results.get(2).size());
        assertEquals(0, results.get(3).size());
    }

    @Test
    public void importsAVersion3Database() throws Exception {
        String dir = tmp.newFolder().getCanonicalPath();
        File db = new File(tmp.getRoot(), "v3.db");
        // Creates the version 3 source file before SQLiteStorage writes to it.
        assertEquals(SQLiteStorage.DBState.READY, SQLiteStorage.checkDatabase(db));
        SQLiteStorage source = new SQLiteStorage(db);
        // Two labels but roots for the first only; the second region gets an empty root array.
        source.storeRoots(TestSupport.result(dir + "/c.jpg", 0.5, new String[] {"V;3", "Empty"}, new int[][][] {{{5, 50}, {6, 90}}},
                new int[][][] {}));
        source.close();

        List<ImageResult> results = importAndLoad(db, dir);
        assertEquals(1, results.size());
        assertEquals(0.5, results.get(0).scale, 0);
        assertEquals("V;3", results.get(0).groups.get(0).label);
        assertEquals(Arrays.asList(new Point(5, 50), new Point(6, 90)), results.get(0).getAllRoots().get(0).points);
        // a region without roots stays without
        assertEquals(0, results.get(0).groups.get(1).roots.size());
    }
}
