/*
 * Writes rows of values as lines of fields separated by FIELD_SEP, one line per writeRow call
 * between open and close. Integers are written as they are. Floats and doubles get at most three
 * decimals and an English decimal point. Any other value goes through toString and is quoted where
 * needed, and null becomes an empty field.
 */
package de.qualenor.rd.storage;

import com.google.common.base.Joiner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CSVRowWriter implements RowWriter {
    /**
     * Public and non-final, so changing it affects every writer, and the quoting check in escape
     * tests for the changed character too.
     */
    public static char FIELD_SEP = ';';
    
    private NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    private  Writer output;
    
    /**
     * Casts the English formatter to DecimalFormat to apply "#.###": 2.5 gives "2.5", 1.23456
     * gives "1.235" and 3.0 gives "3".
     */
    public CSVRowWriter() {
        ((DecimalFormat) nf).applyPattern("#.###");
    }
    
    @Override
    public String getExtension() {
        return "csv";
    }
    
    @Override
    public void open(File file) throws IOException {
        // Must be called before writeRow. FileWriter truncates an existing file and uses the
        // platform default encoding.
        output = new BufferedWriter(new FileWriter(file));
    }
    
    @Override
    public void writeRow(Object[] values) throws IOException {
        String[] valueReprs = new String[values.length];
        
        for (int c = 0; c < values.length; c++) {
            Object value = values[c];
            if (value instanceof Integer) {
                valueReprs[c] = ""+value;
            } else if (value instanceof Float || value instanceof Double) {
                valueReprs[c] = nf.format(value);
            } else {
                valueReprs[c] = value != null ? escape(value.toString()) : "";
            }
        }
        
        output.write(Joiner.on(FIELD_SEP).join(valueReprs));
        // Rows end with a bare newline, and the text stays buffered until the buffer fills or
        // close is called.
        output.write("\n");
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
    
    /**
     * A field holding a space, tab, newline, quote or the separator is wrapped in quotes with
     * inner quotes doubled, e.g. say "hi" becomes "say ""hi""".
     */
    private String escape(String txt) {
        if (txt == null || txt.isEmpty()) return "";
        
        for (char c : new char[] {' ', '\t', '\n', '"', FIELD_SEP}) {
            if (txt.indexOf(c) >= 0) {
                return '"'+txt.replace("\"", "\"\"")+'"';
            }
        }
        
        return txt;
    }
}
