/*
 * Round-trips image results through the results database and checks how it handles a failed write
 * and files of other schema versions. The first test stores three images, reads one back along
 * with the statistics, and checks coordinates, labels, region ids and lengths. The second holds a
 * write lock from a second connection while one store runs. The third builds databases by hand at
 * versions 1 and 2 and checks that they are refused, while a newly created one is at version 3.
 */
package de.qualenor.rd.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almworks.sqlite4java.SQLiteConnection;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageStats;
import de.qualenor.rd.Root;
import de.qualenor.rd.SimpleRootPathHelper;
import de.qualenor.rd.TestSupport;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLiteStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedRootsAndStatsAreReadBack() throws Exception {
        File dir = tmp.newFolder().getCanonicalFile();
        String found = new File(dir, "a.jpg").getPath();
        String notFound = new File(dir, "b.jpg").getPath();
        // Coordinates with zero, a negative value and values beyond 16 bits, so that their storage
        // must keep them unchanged.
        int[][] points = {{0, 0}, {-5, 70000}, {123456, 3}};

        SQLiteStorage storage = new SQLiteStorage();
        storage.storeRoots(TestSupport.result(found, 0.25, new String[] {"X;1", "X;2"},
                new int[][][] {points, {{1, 2}, {3, 4}}}, new int[][][] {{{7, 8}, {9, 10}}}));
        storage.storeRoots(TestSupport.result(notFound, 1, new String[] {"NOT FOUND"}, new int[][][] {{{1, 1}, {2, 2}}}));

        ImageResult read = storage.loadRoots(found);
        // Read before c.jpg is stored, so only the two earlier images are counted.
        List<ImageStats> stats = storage.loadImageStats(dir.getPath());
        // an image without groups after one with groups
        storage.storeRoots(new ImageResult(new File(dir, "c.jpg").getPath(), 1));
        // The third image has no groups, and none carry over from the image stored before it.
        assertEquals(0, storage.loadAllRoots(dir.getPath()).get(2).groups.size());
        storage.close();

        assertEquals(0.25, read.scale, 0);
        assertEquals(2, read.groups.size());
        assertEquals("X;2", read.groups.get(1).label);
        // The group of the second label gets region id 1.
        assertEquals(1, read.groups.get(1).regionId);
        assertEquals(102, read.groups.get(0).measureLine.end.y);
        Root root = read.groups.get(0).roots.get(0);
        assertEquals(points.length, root.points.size());
        for (int i = 0; i < points.length; i++) {
            assertEquals(points[i][0], root.points.get(i).x);
            assertEquals(points[i][1], root.points.get(i).y);
        }
        // The stored length matches the one recomputed from the points.
        assertEquals(SimpleRootPathHelper.calcLength(root), root.length, 1e-9);

        assertEquals(2, stats.size());
        // The first image has two groups holding 2 and 1 roots, 3 in all. The second image,
        // labelled NOT FOUND, counts as unlabelled.
        assertEquals(2, stats.get(0).groupNum);
        assertEquals(3, stats.get(0).rootNum);
        assertTrue(stats.get(0).labelled);
        assertFalse(stats.get(1).labelled);
    }

    @Test
    public void aStoreThatFailsIsRolledBack() throws Exception {
        File dir = tmp.newFolder().getCanonicalFile();
        SQLiteStorage storage = new SQLiteStorage();
        // another program writes to the database meanwhile
        SQLiteConnection other = new SQLiteConnection(new File("data/results.db")).open(false);
        other.exec("BEGIN IMMEDIATE");
        storage.storeRoots(new ImageResult(new File(dir, "a.jpg").getPath(), 1));
        other.exec("COMMIT");
        other.dispose();

        // With the lock released this store succeeds. The read-back holds only b.jpg, so the
        // failed store of a.jpg left no row.
        storage.storeRoots(new ImageResult(new File(dir, "b.jpg").getPath(), 1));
        List<ImageResult> read = storage.loadAllRoots(dir.getPath());
        storage.close();
        assertEquals(1, read.size());
        assertEquals(new File(dir, "b.jpg").getPath(), read.get(0).filename);
    }

    @Test
    public void databasesOfAnotherVersionAreRefused() throws Exception {
        File created = new File(tmp.getRoot(), "new/results.db");
        // A missing file, even in a missing folder, is created and reported ready at the current
        // version 3.
        assertEquals(SQLiteStorage.DBState.READY, SQLiteStorage.checkDatabase(created));
        assertEquals(3, SQLiteStorage.checkDatabaseVersion(created));

        File version2 = new File(tmp.getRoot(), "v2.db");
        SQLiteConnection conn = new SQLiteConnection(version2).open(true);
        // A version table holding 2 marks the file as another version.
        conn.exec("CREATE TABLE version (value INTEGER); INSERT INTO version VALUES (2);");
        conn.dispose();
        assertEquals(SQLiteStorage.DBState.WRONG_VERSION, SQLiteStorage.checkDatabase(version2));

        // no version table at all: version 1
        File unversioned = new File(tmp.getRoot(), "v1.db");
        conn = new SQLiteConnection(unversioned).open(true);
        conn.exec("CREATE TABLE images (imageid INTEGER);");
        conn.dispose();
        assertEquals(1, SQLiteStorage.checkDatabaseVersion(unversioned));
        assertEquals(SQLiteStorage.DBState.WRONG_VERSION, SQLiteStorage.checkDatabase(unversioned));
    }
}
