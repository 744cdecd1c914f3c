/*
 * Stand-in for sqlite4java on machines without its native library (Linux on Arm):
 * written from the calls of this project, it hands the SQL on to sqlite-jdbc.
 */
package com.almworks.sqlite4java;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs jobs one after another on a thread of its own, with a connection of its own.
 */
public class SQLiteQueue {

    private static final Logger LOG = Logger.getLogger("com.almworks.sqlite4java");

    private final File file;
    private final Deque<SQLiteJob<?>> jobs = new ArrayDeque<>();
    private boolean running;
    private boolean stopping;

    public SQLiteQueue(File file) {
        this.file = file;
    }

    public SQLiteQueue start() {
        Thread thread = new Thread(this::work, "SQLiteQueue[" + file.getName() + "]");
        thread.start();
        return this;
    }

    public synchronized <T, J extends SQLiteJob<T>> J execute(J job) {
        jobs.add(job);
        notifyAll();
        return job;
    }

    /** Waits until every job handed in so far has run. */
    public synchronized void flush() throws InterruptedException {
        while (!jobs.isEmpty() || running) {
            wait();
        }
    }

    /** Ends the queue's thread: gracefully after the waiting jobs, at once otherwise. */
    public synchronized SQLiteQueue stop(boolean gracefully) {
        if (!gracefully) {
            jobs.clear();
        }
        stopping = true;
        notifyAll();
        return this;
    }

    private void work() {
        SQLiteConnection connection = new SQLiteConnection(file);
        try {
            connection.open(true);
            SQLiteJob<?> job;
            while ((job = next()) != null) {
                try {
                    // In sqlite4java a failing job keeps its error for getError(). Here the error
                    // is only logged, and the queue goes on.
                    job.job(connection);
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "job failed", t);
                }
                done();
            }
        } catch (SQLiteException e) {
            LOG.log(Level.SEVERE, "cannot open " + file, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            connection.dispose();
            synchronized (this) {
                jobs.clear();
                running = false;
                notifyAll();
            }
        }
    }

    private synchronized SQLiteJob<?> next() throws InterruptedException {
        while (jobs.isEmpty() && !stopping) {
            wait();
        }
        running = !jobs.isEmpty();
        return jobs.poll();
    }

    private synchronized void done() {
        running = false;
        notifyAll();
    }
}
