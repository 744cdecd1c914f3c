/*
 * Writes one tabular file: open a target, write rows of mixed values, then close.
 */
package de.qualenor.rd.storage;

import java.io.File;
import java.io.IOException;

public interface RowWriter {
    public String getExtension();
    public void open(File target) throws IOException;
    public void writeRow(Object[] row) throws IOException;
    public void close() throws IOException;
}
