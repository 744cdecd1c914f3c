/*
 * Stand-in for sqlite4java on machines without its native library (Linux on Arm):
 * written from the calls of this project, it hands the SQL on to sqlite-jdbc.
 */
package com.almworks.sqlite4java;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared statement: parameters are bound from 1, columns are read from 0.
 */
public class SQLiteStatement {

    /** Does the work of one call on the JDBC statement. */
    private interface Call<T> {
        T run() throws SQLException;
    }

    /** Sets one parameter on the JDBC statement. */
    private interface Binding {
        void run() throws SQLException;
    }

    private final PreparedStatement statement;
    private boolean executed;
    private ResultSet rows;

    SQLiteStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    public SQLiteStatement bind(int index, int value) throws SQLiteException {
        return bind(() -> statement.setInt(index, value));
    }

    public SQLiteStatement bind(int index, long value) throws SQLiteException {
        return bind(() -> statement.setLong(index, value));
    }

    public SQLiteStatement bind(int index, double value) throws SQLiteException {
        return bind(() -> statement.setDouble(index, value));
    }

    public SQLiteStatement bind(int index, String value) throws SQLiteException {
        return bind(() -> statement.setString(index, value));
    }

    public SQLiteStatement bind(int index, byte[] value) throws SQLiteException {
        return bind(() -> statement.setBytes(index, value));
    }

    /**
     * Runs the statement on the first call, then moves to the next result row.
     *
     * @return true while a result row is there, false at the end and for statements without rows
     */
    public boolean step() throws SQLiteException {
        return call(() -> {
            if (!executed) {
                executed = true;
                statement.execute();
                rows = statement.getResultSet();
            }
            return rows != null && rows.next();
        });
    }

    /** Makes the statement ready to run again, its parameters cleared. */
    public SQLiteStatement reset() throws SQLiteException {
        return call(() -> {
            closeRows();
            executed = false;
            statement.clearParameters();
            return this;
        });
    }

    public void dispose() {
        try {
            closeRows();
            statement.close();
        } catch (SQLException e) {
            // nothing is left to release
        }
    }

    public boolean columnNull(int column) throws SQLiteException {
        return call(() -> rows.getObject(column + 1) == null);
    }

    public int columnInt(int column) throws SQLiteException {
        return call(() -> rows.getInt(column + 1));
    }

    public long columnLong(int column) throws SQLiteException {
        return call(() -> rows.getLong(column + 1));
    }

    public double columnDouble(int column) throws SQLiteException {
        return call(() -> rows.getDouble(column + 1));
    }

    public String columnString(int column) throws SQLiteException {
        return call(() -> rows.getString(column + 1));
    }

    public byte[] columnBlob(int column) throws SQLiteException {
        return call(() -> rows.getBytes(column + 1));
    }

    private SQLiteStatement bind(Binding binding) throws SQLiteException {
        return call(() -> {
            binding.run();
            return this;
        });
    }

    private void closeRows() throws SQLException {
        if (rows != null) {
            rows.close();
            rows = null;
        }
    }

    private <T> T call(Call<T> call) throws SQLiteException {
        try {
            return call.run();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
