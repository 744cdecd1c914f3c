/*
 * Stores roots through a sqlite4java job queue, which runs jobs on its own thread with its own
 * connection to the same database file. The superclass constructor still checks or creates the
 * database, but the direct connection it opens is disposed at once. storeRoots only enqueues work,
 * and close waits for queued jobs before stopping the queue.
 */
package de.qualenor.rd.storage;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;

import de.qualenor.rd.ImageResult;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteQueueStorage extends SQLiteStorage {
    
    private CustomQueue queue;
    
    static {
        Logger.getLogger("com.almworks.sqlite4java").setLevel(Level.WARNING);
    }
    
    public class CustomQueue extends SQLiteQueue {
        public CustomQueue(File file) {
            super(file);
        }
    }
    
    public SQLiteQueueStorage() {
        // The superclass constructor has already checked the database, so only its direct
        // connection is dropped here.
        conn.dispose();
        queue = new CustomQueue(new File(DB_FILENAME));
        queue.start();
    }

    public CustomQueue getQueue() {
        return queue;
    }
    
    @Override
    public void close() {
        try {
            // Waits until the queued jobs have run, so roots handed to storeRoots are written
            // before the queue stops.
            queue.flush();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        queue.stop(true);
    }
    
    @Override
    public void storeRoots(final ImageResult result) {
        // Returns before the insert runs. The job later calls the shared insert code with the
        // queue's connection.
        queue.execute(new SQLiteJob<Object>() {
            @Override
            protected Object job(SQLiteConnection conn) throws Throwable {
                storeRoots(conn, result);
                return null;
            }
        });
    }
    
}
