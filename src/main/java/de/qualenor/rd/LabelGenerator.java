package de.qualenor.rd;

import com.google.common.base.Splitter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Lays out label sheets as PDF pages. Each label holds a QR code on its left and the label's text
 * lines to its right.
 */
public class LabelGenerator {

	/**
	 * PDF user units are points, 72 per inch. CM = 72/2.54 and MM = 72/25.4, so A4 = 297 mm * MM.
	 */
	public final static float INCH = 72f;
	public final static float CM = 28.346457f;
	public final static float MM = 2.8346457f;
	/**
	 * Height of a piece of DIN A4 paper in points (=1/72 inch)
	 */
	public final static float A4 = 841.8898f;
	
	/**
	 * Every length is in points. labelsPerPage / labelsPerRow gives the number of rows filled per
	 * page.
	 */
	public static class LabelDimensions {
		/**
		 * Human-readable title for a type of label dimensions
		 */
		public String title;
		
		/**
		 * Height of a single label in points (=1/72 inch)
		 */
		public float labelHeight;

		/**
		 * Width of a single label in points (=1/72 inch)
		 */
		public float labelWidth;
		
		/**
		 * Number of labels that fit in a single row on the page
		 */
		public int labelsPerRow;
		
		/**
		 * Number of labels fitting on a single page
		 */
		public int labelsPerPage;
		
		/**
		 * Top margin of the page in points (=1/72 inch)
		 */
		public float marginTop;

		/**
		 * Left margin of the page in points (=1/72 inch)
		 */
		public float marginLeft;

		/**
		 * Horizontal gap between labels
		 */
		public float gapLeft;
		
		public LabelDimensions(String title, float labelHeight, float labelWidth, int labelsPerRow, int labelsPerPage, float marginTop, float marginLeft, float gapLeft) {
			this.title = title;
			this.labelHeight = labelHeight;
			this.labelWidth = labelWidth;
			this.labelsPerRow = labelsPerRow;
			this.labelsPerPage = labelsPerPage;
			this.marginTop = marginTop;
			this.marginLeft = marginLeft;
			this.gapLeft = gapLeft;
		}
		
		@Override
		public String toString() { return title; }
		
		/**
		 * Default label dimensions
		 * @return	dimensions for the default label sheet
		 */
		public static LabelDimensions createDefault() {
			// These values give 27 rows of 10 labels. The rows reach 37.9 + 27 * 28.35 = 803.3 pt,
			// within the 841.9 pt page height. A row is 13.5 + 10 * 50.46 + 9 * 6.80 = 579.3 pt
			// wide.
			return new LabelDimensions("Avery Zweckform L4730 (Default)", 28.346458f, 50.45669f, 10, 270, 37.90205f, 13.464567f, 6.80315f);
		}
	}
	
	/**
	 * Level of error correction
	 */
	private ErrorCorrectionLevel errorCorrectionLevel;

	/**
	 * Font size of label text
	 */
	private float fontSize;

	/**
	 * Vertical spacing between lines of label text
	 */
	private int lineHeight;

	/**
	 * Current label dimensions
	 */
	private LabelDimensions dimensions;

	public static void main(String[] args) throws IOException {
		LabelGenerator g = new LabelGenerator(LabelDimensions.createDefault());
		List<String> labels = new ArrayList<String>();
		labels.add("Test;Text;1");
		labels.add("Test;Text;2");
		labels.add("Test;Text;3");
		labels.add("Test;Text;4");
		g.generateLabels(labels, new File("generated.pdf"));
	}
	
	public LabelGenerator(LabelDimensions dimensions) {
		// Error correction level M is used unless another level is given.
		this(dimensions, ErrorCorrectionLevel.M);
	}
	
	public LabelGenerator(LabelDimensions dimensions, ErrorCorrectionLevel errorCorrectionLevel) {
		this.dimensions = dimensions;
		this.errorCorrectionLevel = errorCorrectionLevel;
		// The font size is 6 pt and lines are 8 pt apart.
		fontSize = 6;
		lineHeight = 8;
	}
	
	public BufferedImage generateQRCode(String content, int size) {
		Hashtable<EncodeHintType, ErrorCorrectionLevel> hints = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
		hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);

		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		BitMatrix matrix;
		try {
			// With a requested size of 0 the matrix keeps its minimal size, quiet zone included,
			// so each module becomes one pixel.
			matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			// Encoding failures become unchecked, for example content too long for the chosen
			// level.
			throw new IllegalArgumentException("Couldn't encode label " + content, e);
		}
		
		// Render the QR code as a image
		int matrixWidth = matrix.getWidth();
		// The matrix is square, so its width serves as both dimensions.
		BufferedImage image = new BufferedImage(matrixWidth, matrixWidth, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = (Graphics2D)image.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, matrixWidth, matrixWidth);
		graphics.setColor(Color.BLACK);

		for (int x = 0; x < matrixWidth; x++)
			for (int y = 0; y < matrixWidth; y++)
				if (matrix.get(x, y))
					graphics.fillRect(x, y, 1, 1);
		return image;
	}
		
	/**
	 * Generate the template for a single label.
	 * A label contains a QR code and further information in text form.
	 *
	 * @param w	pdf writer to create the template for
	 * @param label	label text, lines separated by tabs or semicolons
	 * @throws BadElementException 
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	private PdfTemplate generateLabel(PdfWriter w, String label) throws BadElementException, IOException, DocumentException {
		PdfTemplate t = PdfTemplate.createTemplate(w, dimensions.labelWidth, dimensions.labelHeight);

		// Add the label to the template
		float width = dimensions.labelHeight;
		// The QR code is a square whose side equals the label height. The text column starts at x
		// = width, just right of the code.
		float height = width;
		float x = 0;
		float y = 0;
		// addImage below stretches the image to width x height, so its pixel count does not affect
		// the printed size.
		Image image = Image.getInstance(generateQRCode(label, 0), Color.WHITE);
		t.addImage(image, width, 0, 0, height, x, y);

		// Add the text to the template
		t.beginText();
		t.setFontAndSize(BaseFont.createFont("Helvetica", BaseFont.CP1252, false), fontSize);
		// The first baseline is one line below the top edge. With height 28.35 and lineHeight 8
		// the baselines are 20.35, 12.35 and 4.35, and a fourth line would fall below the label.
		y = dimensions.labelHeight - lineHeight;
		// Tabs and semicolons both split lines. Empty segments are dropped, so "a;;b" prints two
		// lines.
		for (String line : Splitter.onPattern("[\t;]").omitEmptyStrings().trimResults().split(label)) {
			t.showTextAligned(PdfContentByte.ALIGN_LEFT, line, width, y, 0);
			y -= lineHeight;
		}
		t.endText();
		return t;
	}
	
	/**
	 * Generate a pdf file containing label pages
	 * for the given labels
	 * @param labels	label texts
	 * @param file	pdf file to generate
	 * @return <tt>true</tt> if the action succeeded
	 */
	public boolean generateLabels(Iterable<String> labels, File file) {
		try {
			// step 1: creation of a document-object
			Document d = new Document();
			// step 2: we create a writer that listens to the document
			PdfWriter w = PdfWriter.getInstance(d,
					new BufferedOutputStream(new FileOutputStream(file)));
			// step 3: we open the document
			d.open();
			PdfContentByte c = w.getDirectContent();
			int count = 0;

			// step 4: we place the labels on the pages
			for (String label : labels) {
				PdfTemplate t = generateLabel(w, label);
				
				// Move the label on the page
				int col = (count % dimensions.labelsPerRow);
				// Example with 10 per row: count 23 gives col 3, row 2.
				int row = (count - col) / dimensions.labelsPerRow;
				float x = dimensions.marginLeft + col * (dimensions.labelWidth + dimensions.gapLeft);
				// The PDF origin is bottom-left, so rows count down from the top margin and y is
				// the label's lower edge.
				float y = A4 - dimensions.marginTop - (row + 1) * dimensions.labelHeight;
				c.addTemplate(t, x, y);
				count++;
				
				// Go to the next page, if necessary
				if (count >= dimensions.labelsPerPage) {
					d.newPage();
					count = 0;
				}
			}
			// Closing the document finishes the PDF and writes it to the file.
			d.close();
			return true;
		} catch (Exception e) {
			// Every failure is reported only through the false return value and the log.
			Logging.error("Couldn't create label pdf", e);
			return false;
		}
	}
	
}
