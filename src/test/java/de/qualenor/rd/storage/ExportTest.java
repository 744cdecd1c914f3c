/*
 * Stores one image's traced roots in the results database before each test, then runs each
 * exporter over that directory and compares what it writes with expected text or cells. The list
 * and grouped exporters are each driven once by a CSV row writer and once by an XLS one. The older
 * CSV export is checked against the same expected lines, so all ways of exporting must agree on
 * one content. Progress goes to a helper whose action does nothing, because the exporters only
 * report to it.
 */
package de.qualenor.rd.storage;

import static org.junit.Assert.assertEquals;

import de.qualenor.rd.TestSupport;
import de.qualenor.rd.ui.ProgressMonitorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Before;
import org.junit.Test;

public class ExportTest extends TestSupport.WindowTest {

    /** What both CSV exports write for the stored results. */
    private static final List<String> LIST = Arrays.asList(
            "Nr;Filename;RootNr;Label;Desc;LengthPx;LengthMM",
            "1;a.jpg;1;\"P;1\";;10;5",
            "2;a.jpg;2;\"P;1\";;20;10",
            "3;a.jpg;3;P2;;30;15");
    /**
     * One column for each region, with rows for filename, label and then the mm lengths. The
     * second region has a single root, so its cell in the last row stays empty, as in "10;".
     */
    private static final List<String> GROUPED = Arrays.asList("a.jpg;a.jpg", "\"P;1\";P2", "5;15", "10;");

    private String dirname;
    private ProgressMonitorHelper pmh;

    /** One image, two regions: roots of 10 and 20 px in the first, 30 px in the second; 0.5 mm a pixel. */
    @Before
    public void storeResults() throws Exception {
        // Canonical, so the path stored with the image and the directory name the exporters look
        // up are spelt the same way.
        File dir = tmp.newFolder().getCanonicalFile();
        dirname = dir.getPath();
        SQLiteStorage storage = new SQLiteStorage();
        // Root lengths follow from the point pairs: (5,100)-(5,110) is 10 px, (50,100)-(50,120) is
        // 20 px and (200,100)-(200,130) is 30 px.
        storage.storeRoots(TestSupport.result(new File(dir, "a.jpg").getPath(), 0.5, new String[] {"P;1", "P2"},
                new int[][][] {{{5, 100}, {5, 110}}, {{50, 100}, {50, 120}}},
                new int[][][] {{{200, 100}, {200, 130}}}));
        storage.close();
        pmh = new ProgressMonitorHelper("Export") {
            @Override
            public void action(ProgressMonitorHelper p) {
            }
        };
    }

    /**
     * Renders each row of the first sheet as its cell texts, each followed by '|'. Numeric cells
     * print as doubles, so a 3 reads "3.0".
     */
    private static List<String> cells(File xls) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Workbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
            for (Row row : wb.getSheetAt(0)) {
                StringBuilder b = new StringBuilder();
                for (Cell c : row) {
                    b.append(c.toString()).append('|');
                }
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    public void listAndGroupedExportsInCsvAndXls() throws Exception {
        File list = tmp.newFile("list.csv");
        new Export.ListExporter(new CSVRowWriter()).export(dirname, list, pmh);
        assertEquals(LIST, TestSupport.lines(list));

        File grouped = tmp.newFile("grouped.csv");
        // GroupExporter is an inner class and needs an enclosing Export instance; ListExporter, a
        // nested class, does not.
        new Export(null).new GroupExporter(new CSVRowWriter()).export(dirname, grouped, pmh);
        assertEquals(GROUPED, TestSupport.lines(grouped));

        File xlsList = tmp.newFile("list.xls");
        new Export.ListExporter(new XLSRowWriter()).export(dirname, xlsList, pmh);
        List<String> rows = cells(xlsList);
        assertEquals(4, rows.size());
        // The last data row after the header, with its numbers read back as doubles.
        assertEquals("3.0|a.jpg|3.0|P2||30.0|15.0|", rows.get(3));

        File xlsGrouped = tmp.newFile("grouped.xls");
        new Export(null).new GroupExporter(new XLSRowWriter()).export(dirname, xlsGrouped, pmh);
        assertEquals(Arrays.asList("a.jpg|a.jpg|", "P;1|P2|", "5.0|15.0|", "10.0||"), cells(xlsGrouped));
    }

    @Test
    public void olderCsvExportWritesListAndGroupedFiles() throws Exception {
        CSVExport export = new CSVExport(null);

        File list = tmp.newFile("list.csv");
        export.saveList(dirname, list, pmh);
        assertEquals(LIST, TestSupport.lines(list));

        File grouped = tmp.newFile("grouped.csv");
        export.saveGrouped(dirname, grouped, pmh);
        assertEquals(GROUPED, TestSupport.lines(grouped));
    }
}
