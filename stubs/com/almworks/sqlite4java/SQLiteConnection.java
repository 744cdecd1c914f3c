/*
 * Stand-in for sqlite4java on machines without its native library (Linux on Arm):
 * written from the calls of this project, it hands the SQL on to sqlite-jdbc.
 */
package com.almworks.sqlite4java;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

/**
 * A connection to one database file, opened over JDBC.
 */
public class SQLiteConnection {

    private final File file;
    private Connection connection;

    public SQLiteConnection(File file) {
        this.file = file;
    }

    /** Opens the database for reading and writing; a missing file is created only where allowed. */
    public SQLiteConnection open(boolean allowCreate) throws SQLiteException {
        SQLiteConfig config = new SQLiteConfig();
        if (!allowCreate) {
            config.resetOpenMode(SQLiteOpenMode.CREATE);
        }
        return open(config);
    }

    public SQLiteConnection openReadonly() throws SQLiteException {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        return open(config);
    }

    private SQLiteConnection open(SQLiteConfig config) throws SQLiteException {
        try {
            connection = config.createConnection("jdbc:sqlite:" + file.getPath());
            return this;
        } catch (SQLException e) {
            throw new SQLiteException("cannot open " + file, e);
        }
    }

    /** Runs every statement of the text. */
    public SQLiteConnection exec(String sql) throws SQLiteException {
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate(sql);
            return this;
        } catch (SQLException e) {
            throw new SQLiteException(sql, e);
        }
    }

    public SQLiteStatement prepare(String sql) throws SQLiteException {
        try {
            return new SQLiteStatement(connection().prepareStatement(sql));
        } catch (SQLException e) {
            throw new SQLiteException(sql, e);
        }
    }

    public long getLastInsertId() throws SQLiteException {
        try (Statement statement = connection().createStatement();
                ResultSet rs = statement.executeQuery("SELECT last_insert_rowid()")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new SQLiteException("last_insert_rowid", e);
        }
    }

    /** Closes the connection and its statements. */
    public void dispose() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // nothing is left to release
        }
        connection = null;
    }

    private Connection connection() throws SQLiteException {
        if (connection == null) {
            throw new SQLiteException("connection to " + file + " is not open", null);
        }
        return connection;
    }
}
