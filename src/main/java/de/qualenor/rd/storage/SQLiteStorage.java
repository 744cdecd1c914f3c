/*
 * Keeps root measurement results in a SQLite database with images, groups and roots tables, and
 * reads them back as ImageResult objects and as per-directory or per-image summaries. Construction
 * first checks the schema version, creating the database from schema.sql when the file is missing.
 * It then opens one connection that the instance methods share until close. Storing an image
 * inserts one images row, one groups row per group and one roots row per root, all in one
 * transaction, with each root's points kept as two int blobs. Reads use the newest images row per
 * path, so storing an image again supersedes older results.
 */
package de.qualenor.rd.storage;

import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import de.qualenor.rd.DirStats;
import de.qualenor.rd.ImageResult;
import de.qualenor.rd.ImageStats;
import de.qualenor.rd.Line;
import de.qualenor.rd.Logging;
import de.qualenor.rd.Root;
import de.qualenor.rd.RootGroup;
import de.qualenor.rd.ui.AbstractGUI;

import java.awt.Point;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteStorage {
    
    /**
     * Relative to the working directory. checkDatabase creates the parent directory if it is
     * missing.
     */
    protected static final String DB_FILENAME = "data/results.db";
    /**
     * Compared with the highest value in the version table, and any other value makes construction
     * fail.
     */
    protected static final int CURRENT_VERSION = 3;
    
    static {
        // Sets where sqlite4java looks for its native library, before any connection in this class
        // opens.
        SQLite.setLibraryPath("lib");
        Logger.getLogger("com.almworks.sqlite4java").setLevel(Level.WARNING);
    }
    
    public static enum DBState {
        READY,
        WRONG_VERSION,
        ERROR_OPENING,
        ERROR_CREATING;
        
        public String msg() {
            switch (this) {
            case READY:
                return "Database is ready.";
            case WRONG_VERSION:
                return "Database has wrong version.";
            case ERROR_OPENING:
                return "Error while opening database.";
            case ERROR_CREATING:
                return "Error while creating database.";
            default:
                return null;
            }
        }
    }
    
    protected SQLiteConnection conn;
    
    public SQLiteStorage() {
        this(new File(DB_FILENAME));
    }
    
    /**
     * Shows a message and throws when the database isn't ready, so no instance exists without a
     * matching schema. open(false) then opens the file without creating it.
     */
    public SQLiteStorage(File dbFile) {
        DBState state = checkDatabase(dbFile);
        if (state != DBState.READY) {
            String msg = "Couldn't access database. "+state.msg();
            AbstractGUI.showMessage(msg);
            throw new RuntimeException(msg);
        }
        
        conn = new SQLiteConnection(dbFile);
        
        try {
            conn.open(false);
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't access database.");
        }
    }
    
    public void close() {
        conn.dispose();
    }
    
    public void storeRoots(ImageResult result) {
        storeRoots(conn, result);
    }

    /**
     * Takes the connection as a parameter, so the queue subclass can run the same inserts on its
     * own connection.
     */
    protected void storeRoots(SQLiteConnection conn, ImageResult result) {
        try {
            Logging.info("Storing "+result.size()+" roots for image " + result.filename);
            conn.exec("BEGIN TRANSACTION");
        
            SQLiteStatement imageInsert = conn.prepare("INSERT INTO images (experimentid, dirname, filename, scale, date) values (?, ?, ?, ?, ?)");
            
            imageInsert.bind(1, 1); // experiment id is always 1
            // The path is split into dirname and filename columns, and the reads join them again
            // with the platform separator.
            imageInsert.bind(2, new File(result.filename).getParent());
            imageInsert.bind(3, new File(result.filename).getName());
            imageInsert.bind(4, result.scale);
            // Stamps the result with the storing time as a side effect, kept as epoch
            // milliseconds.
            result.date = new Date();
            imageInsert.bind(5, result.date.getTime());
            
            imageInsert.step();
            
            imageInsert.dispose();
            
            // Id of the image row just inserted, which every group row below refers to.
            long imageid = conn.getLastInsertId();
            
            // group and root insert statements
            SQLiteStatement groupInsert = conn.prepare("INSERT INTO groups (imageid, regionid, startx, starty, endx, endy, label) values (?, ?, ?, ?, ?, ?, ?)");
            SQLiteStatement rootInsert = conn.prepare("INSERT INTO roots (groupid, len, label, xpoints, ypoints) values (?, ?, ?, ?, ?)");
            
            for (RootGroup g : result.groups) {
                groupInsert.bind(1, imageid);
                groupInsert.bind(2, g.regionId);
                
                if (g.measureLine != null) {
                    groupInsert.bind(3, g.measureLine.start.x);
                    groupInsert.bind(4, g.measureLine.start.y);
                    groupInsert.bind(5, g.measureLine.end.x);
                    groupInsert.bind(6, g.measureLine.end.y);
                }
                
                groupInsert.bind(7, g.label);
                
                groupInsert.step();
                // reset lets the same prepared statement run again for the next group, and
                // rootInsert is reset the same way for each root.
                groupInsert.reset();
                
                // Id of the group row just inserted, which each of its roots refers to.
                long groupid = conn.getLastInsertId();
                
                for (Root r : g.roots) {
                    // Splits the points into parallel x and y arrays. Each is stored as a blob of
                    // 4 bytes per value, so 10 points give two 40-byte blobs.
                    int[] xpoints = new int[r.points.size()];
                    int[] ypoints = new int[r.points.size()];
                    for (int i = 0; i < xpoints.length; i++) {
                        Point p = r.points.get(i);
                        xpoints[i] = p.x;
                        ypoints[i] = p.y;
                    }
                    
                    rootInsert.bind(1, groupid);
                    rootInsert.bind(2, r.length);
                    rootInsert.bind(3, r.label);
                    rootInsert.bind(4, intArrToByteArr(xpoints));
                    rootInsert.bind(5, intArrToByteArr(ypoints));
                    
                    rootInsert.step();
                    rootInsert.reset();
                }
            }
            
            rootInsert.dispose();
            groupInsert.dispose();
            
            conn.exec("COMMIT TRANSACTION");
            
            Logging.info("Successfully stored "+result.size()+" roots for image " + result.filename);
            
        } catch (SQLiteException e) {
            // On a SQLite error, the image, its groups and its roots are all rolled back together,
            // and nothing is thrown to the caller.
            Logging.error("Couldn't store roots for image " + result.filename, e);
            rollback(conn);
        }
    }
    
    /**
     * Errors during the rollback itself are only printed.
     */
    private static void rollback(SQLiteConnection conn) {
        try {
            conn.exec("ROLLBACK TRANSACTION");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Load roots for one experiment
     * @param experimentid
     * @return
     */
    public List<Root> loadFlattenedRoots(int experimentid) {
        // Concatenates the roots of all images of the experiment, in the order by image, region
        // and root that loadRoots returns.
        List<Root> result = new ArrayList<>();
        for (ImageResult i : loadRoots(experimentid)) {
            result.addAll(i.getAllRoots());
        }
        return result;
    }
    
    /**
     * Load roots for one experiment
     * @param experimentid
     * @return
     */
    public List<ImageResult> loadRoots(int experimentid) {
        // The id goes in as a string to fit the varargs String parameters.
        return loadRoots("WHERE experimentid=?", ""+experimentid);
    }
    
    /**
     * Load roots of all experiments inside directory
     * @param dirname
     * @return
     */
    public List<ImageResult> loadAllRoots(String dirname) {
        // Matches the directory column exactly, as storeRoots split it off with File.getParent.
        return loadRoots("WHERE dirname=?", dirname);
    }
    
    /**
     * Load roots for one image file
     * @param filename
     * @return
     */
    public ImageResult loadRoots(String filename) {
        // Compares with dirname, separator and filename joined, so filename must be given in that
        // form. Grouping by path yields at most one image, and null comes back when none matches.
        List<ImageResult> result = loadRoots("WHERE path=?", filename);
        
        if (result.size() > 0) {
            return result.get(0);
            
        } else {
            return null;
        }
    }
    
    /**
     * The where text is pasted into the SQL and params are bound in order to its placeholders.
     * Rows come sorted by image, region and root, and are folded into ImageResult and RootGroup
     * objects whenever the image id or group id changes.
     */
    public List<ImageResult> loadRoots(String where, String... params) {
        List<ImageResult> result = new ArrayList<>();
        try {
            conn.exec("BEGIN TRANSACTION");
            
            // The inner query keeps one row per path, the one with the highest imageid and so the
            // latest stored result. The LEFT JOINs keep images without groups and groups without
            // roots.
            SQLiteStatement st = conn.prepare(
                "SELECT images.imageid, experimentid, path, scale, date, groups.groupid, regionid, startx, starty, endx, endy, groups.label, roots.rootid, len, roots.label, xpoints, ypoints FROM (" +
                    "SELECT MAX(imageid) AS imageid, experimentid, dirname, filename, dirname || '" + File.separator + "' || filename as path, scale, date " +
                    "FROM images " +
                    "GROUP BY path" +
               ") AS images " +
               "LEFT JOIN groups ON groups.imageid=images.imageid " +
               "LEFT JOIN roots ON roots.groupid=groups.groupid " +
               where + " "+
               "ORDER BY images.imageid, groups.regionid, roots.rootid"
            );
            
            int count = 1;
            for (String p : params) {
                st.bind(count++, p);
            }
            
            // 0 means that no image or group has been seen yet. For an image without groups, the
            // NULL group id reads as 0, equal to lastGroupid, so no empty group is created.
            int lastImageid = 0;
            int lastGroupid = 0;
            
            ImageResult imageResult = null;
            List<Root> roots = null;
            
            while (st.step()) {
                int imageid = st.columnInt(0);
                int groupid = st.columnInt(5);
                
                if (imageid != lastImageid) {
                    imageResult = new ImageResult();
                    imageResult.filename = st.columnString(2);
                    imageResult.scale = st.columnDouble(3);
                    imageResult.date = new Date(st.columnLong(4));
                    
                    result.add(imageResult);
                    
                    lastImageid = imageid;
                    // Resetting lastGroupid keeps the group check from carrying over from one
                    // image to the next.
                    lastGroupid = 0;
                }
                
                if (groupid != lastGroupid) {
                    int regionid = st.columnInt(6);
                    int sx = st.columnInt(7);
                    int sy = st.columnInt(8);
                    int ex = st.columnInt(9);
                    int ey = st.columnInt(10);
                    
                    String label = st.columnString(11);
                    
                    Line line = new Line(new Point(sx, sy), new Point(ex, ey));
                    // A zero-length line, which includes all-NULL coordinates read as 0, means
                    // that the group has no measure line.
                    if (line.end.distance(line.start) == 0d) line = null;
                    
                    roots = new ArrayList<>();
                    imageResult.groups.add(new RootGroup(regionid, line, roots, label));
                    
                    lastGroupid = groupid;
                }
                
                // A group without roots still yields one joined row with NULL root columns. That
                // row is skipped only after the group exists, so empty groups are kept.
                if (st.columnNull(12)) continue;
                Root root = new Root();
                root.length = st.columnDouble(13);
                root.label = st.columnString(14);
                
                // Decoded in the same big-endian, 4-byte layout that intArrToByteArr writes, with
                // x and y values paired by index.
                int[] xpoints = byteArrToIntArr(st.columnBlob(15));
                int[] ypoints = byteArrToIntArr(st.columnBlob(16));
                
                for (int i = 0; i < xpoints.length; i++) {
                    root.points.add(new Point(xpoints[i], ypoints[i]));
                }
                
                roots.add(root);
            }
            
            st.dispose();
        
            conn.exec("COMMIT TRANSACTION");
            
        } catch (SQLiteException e) {
            e.printStackTrace();
            // On error, the list built so far is still returned.
            rollback(conn);
        }
        
        return result;
    }
    
    /**
     * One entry per directory with its latest storing time, newest first. The count argument is
     * passed as 0.
     */
    public List<DirStats> loadDirStats() {
        List<DirStats> directories = new ArrayList<>();
        
        try {
            SQLiteStatement st = conn.prepare("SELECT dirname, MAX(date) as date FROM images GROUP BY dirname ORDER BY date DESC");
            
            while (st.step()) {
                String dir = st.columnString(0);
                Date date = new Date(st.columnLong(1));
                
                directories.add(new DirStats(dir, 0, date));
            }
            
            st.dispose();            
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        
        return directories;
    }
    
    public List<ImageStats> loadImageStats(String dirname) {
        List<ImageStats> stats = new ArrayList<>();
        
        try {
            // One row per path in the directory, with counts taken from the latest images row for
            // that path.
            SQLiteStatement st = conn.prepare(
                "SELECT MAX(imageid) AS imageid, experimentid, dirname, filename, dirname || '" + File.separator + "' || filename as path, scale, " +
                    "(SELECT count(groupid) FROM groups WHERE groups.imageid=images.imageid) as groupNum, " +
                    "(SELECT count(groupid) FROM groups WHERE groups.imageid=images.imageid and groups.label!='NOT FOUND' and groups.label!='') as recognized, " +
                    "(SELECT count(rootid) FROM roots JOIN groups ON roots.groupid=groups.groupid WHERE groups.imageid=images.imageid) as rootNum " +
                    "FROM images WHERE dirname=? GROUP BY path"
            );
            st.bind(1, dirname);
            
            while (st.step()) {
                String filename = st.columnString(4);
                double scale = st.columnDouble(5);
                
                int groupNum = st.columnInt(6);
                // An image counts as labelled when every group has a label other than empty or
                // 'NOT FOUND', e.g. 3 groups with 3 recognized gives true. An image with no groups
                // is also labelled, since 0 equals 0.
                boolean labelled = st.columnInt(7) == groupNum;
                int rootNum = st.columnInt(8);
                
                stats.add(new ImageStats(filename, scale, groupNum, rootNum, labelled));
            }
            
            st.dispose();
            
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        
        return stats;
    }
    
    /**
     * An existing file is only version-checked. A missing one is created from the schema resource
     * and reported READY without checking its version again.
     */
    public static DBState checkDatabase(File dbFile) {
        if (dbFile.exists()) {
            int version = SQLiteStorage.checkDatabaseVersion(dbFile);
            if (version < 0) {
                return DBState.ERROR_OPENING;
            } else if (version == CURRENT_VERSION) {
                return DBState.READY;
            } else {
                return DBState.WRONG_VERSION;
            }
        }
        
        File dbDir = dbFile.getParentFile();
        try {
            // mkdir creates only the immediate parent directory.
            if (!dbDir.exists()) dbDir.mkdir();
            SQLiteConnection conn = new SQLiteConnection(dbFile);
            conn.open(true);
            
            String schema = Resources.toString(SQLiteStorage.class.getResource("/schema.sql"), Charsets.UTF_8);
            
            Logging.info("Creating database");
            Logging.debug("Schema:");
            Logging.debug(schema);
            
            // exec runs the whole schema text in one call.
            conn.exec(schema);
            conn.dispose();
        } catch (Exception e) {
            e.printStackTrace();
            return DBState.ERROR_CREATING;
        }
        
        return DBState.READY;
    }

    /**
     * Returns the highest value in the version table, 1 on any SQLite error (such as a missing
     * version table), and -1 on any other failure.
     */
    public static int checkDatabaseVersion(File dbFile) {
        int version = -1;
        
        SQLiteConnection conn = new SQLiteConnection(dbFile);
        try {
            conn.openReadonly();
            SQLiteStatement st = conn.prepare("SELECT max(value) FROM version");
            
            while (st.step()) {
                version = st.columnInt(0);
            }
            
            st.dispose();
        } catch (SQLiteException e) {
            version = 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            conn.dispose();
        }
        
        return version;
    }

    /* UTILITY */
    public static byte[] intArrToByteArr(int[] src) {
        if (src == null) return null;
        // Four bytes per int in big-endian order, so n values give 4n bytes.
        ByteBuffer trg = ByteBuffer.allocate(src.length*4);
        trg.asIntBuffer().put(src);
        return trg.array();
    }
    
    public static int[] byteArrToIntArr(byte[] src) {
        if (src == null) return new int[0];
        // Bytes beyond a multiple of four are ignored. A null blob gives an empty array, so the
        // root gets no points.
        int[] trg = new int[src.length / 4];
        ByteBuffer.wrap(src).asIntBuffer().get(trg);
        return trg;
    }
    
}
