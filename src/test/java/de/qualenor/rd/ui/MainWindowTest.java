/*
 * Starts the main window on a fresh default database and checks three things: the database
 * version, the menu texts, and that a refresh lists the directory of a newly stored image.
 * Deleting data/results.db first makes the window create the database anew.
 */
package de.qualenor.rd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.qualenor.rd.ImageResult;
import de.qualenor.rd.TestSupport;
import de.qualenor.rd.storage.SQLiteStorage;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

public class MainWindowTest extends TestSupport.WindowTest {

    @Test
    public void createsTheDatabaseAndListsStoredDirectoriesOnRefresh() throws Exception {
        File db = new File("data/results.db");
        db.delete();

        RootDetectionGUI gui = new RootDetectionGUI();
        assertEquals(3, SQLiteStorage.checkDatabaseVersion(db));

        JMenuBar bar = gui.mainFrame.getJMenuBar();
        assertEquals(5, bar.getMenuCount());
        for (int m = 0; m < bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            assertFalse(menu.getText(), menu.getText().startsWith("!"));
            for (int i = 0; i < menu.getItemCount(); i++) {
                // JMenu.getItem returns null for entries that are not menu items, such as
                // separators.
                if (menu.getItem(i) != null) {
                    assertFalse(menu.getItem(i).getText(), menu.getItem(i).getText().contains("!"));
                }
            }
        }

        File dir = tmp.newFolder().getCanonicalFile();
        SQLiteStorage storage = new SQLiteStorage();
        // An image with no roots is enough to list its directory.
        storage.storeRoots(new ImageResult(new File(dir, "a.jpg").getPath(), 1));
        storage.close();

        // View > refresh
        TestSupport.onEdt(() -> bar.getMenu(1).getItem(0).doClick());
        // Refresh reads the stored directories into the table, with the path in column 1. The
        // first row is also what getStoredDirname returns.
        assertEquals(dir.getPath(), gui.dirTable.getValueAt(0, 1));
        assertEquals(dir.getPath(), gui.getStoredDirname());
    }
}
