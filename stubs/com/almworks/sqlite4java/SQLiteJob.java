/*
 * Stand-in for sqlite4java on machines without its native library (Linux on Arm):
 * written from the calls of this project, it hands the SQL on to sqlite-jdbc.
 */
package com.almworks.sqlite4java;

/**
 * A piece of work that a {@link SQLiteQueue} runs on its own connection.
 */
public abstract class SQLiteJob<T> {

    /**
     * Unlike sqlite4java, this job keeps no result or error, so it cannot be awaited or read back.
     */
    protected abstract T job(SQLiteConnection connection) throws Throwable;
}
