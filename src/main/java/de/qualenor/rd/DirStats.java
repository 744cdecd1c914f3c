/*
 * Pairs a directory name with its last-change time; toString gives only the name, for display.
 */
package de.qualenor.rd;

import java.util.Date;

/**
 * Container for images in a directory
 *
 */
public class DirStats {

    public String dirname;
    public Date lastChange;

    public DirStats() {
        this.dirname = "";
        this.lastChange = new Date();
    }

    /**
     * Runs the defaults first, then replaces both fields with the arguments.
     */
    public DirStats(String dirname, int rootNum, Date lastChange) {
        this();
        this.dirname = dirname;
        this.lastChange = lastChange;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return dirname;
    }
}
