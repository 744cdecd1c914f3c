/*
 * Writes rows into an in-memory legacy Excel workbook with a single sheet and saves it to disk
 * only on close. open must be called first to set the file and create the workbook; writeRow then
 * appends rows in order from row 0.
 */
package de.qualenor.rd.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Row Writer for Microsoft Excel file format
 */
public class XLSRowWriter implements RowWriter {

	private File file;
	private Workbook wb;
	private Sheet sheet;
	/**
	 * Index of the next row to create; it rises by one per writeRow call.
	 */
	private int row;

	@Override
	public String getExtension() {
		return "xls";
	}

	@Override
	public void open(File file) {
		this.file = file;

		wb = new HSSFWorkbook();
		sheet = wb.createSheet("RootDetection Export");

		row = 0;
	}

	@Override
	public void writeRow(Object[] values) throws IOException {
		Row r = sheet.createRow(row);
		for (int col = 0; col < values.length; col++) {
			Cell c = r.createCell(col);
			Object val = values[col];
			// Values of any other type, including null, leave the created cell blank; Integer and
			// Float are stored as numeric doubles.
			if (val instanceof String) {
				c.setCellValue((String) val);
			} else if (val instanceof Integer) {
				c.setCellValue((Integer) val);
			} else if (val instanceof Float) {
				c.setCellValue((Float) val);
			} else if (val instanceof Double) {
				c.setCellValue((Double) val);
			}
		}
		row++;
	}

	@Override
	public void close() throws IOException {
		// The whole workbook is written here at once, so nothing reaches the file if close is
		// never called.
		try (FileOutputStream fileOut = new FileOutputStream(file)) {
			wb.write(fileOut);
		}
	}

}
