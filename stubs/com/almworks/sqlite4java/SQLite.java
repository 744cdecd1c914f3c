/*
 * Stand-in for sqlite4java on machines without its native library (Linux on Arm):
 * written from the calls of this project, it hands the SQL on to sqlite-jdbc.
 */
package com.almworks.sqlite4java;

/**
 * Library settings.
 */
public final class SQLite {

    private SQLite() {
    }

    /** Nothing to load from the path: sqlite-jdbc brings its own native library. */
    public static void setLibraryPath(String path) {
    }
}
