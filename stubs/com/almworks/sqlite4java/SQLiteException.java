/*
 * Stand-in for sqlite4java on machines without its native library (Linux on Arm):
 * written from the calls of this project, it hands the SQL on to sqlite-jdbc.
 */
package com.almworks.sqlite4java;

/**
 * Any failure of the database: opening, preparing, running or reading a statement.
 */
public class SQLiteException extends Exception {

    /**
     * Unlike sqlite4java's exception, this one carries no error code.
     */
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
