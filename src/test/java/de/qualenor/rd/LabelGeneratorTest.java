/*
 * Round trips of QR labels: a generated PDF sheet is rendered at 300 dpi, and each label is read
 * back from its area with LabelScanner; a single code pasted into a plain image checks that
 * scanning covers only the requested area, clipped to the image.
 */
package de.qualenor.rd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LabelGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void labelSheetReadsBackToItsTexts() throws Exception {
        // The texts include semicolons, non-ASCII letters and a tab, so the test checks that these
        // survive encoding and decoding.
        List<String> labels = Arrays.asList("Plate;A;1", "Wurzel;Größe;15", "Tray\t7");
        LabelGenerator.LabelDimensions d = LabelGenerator.LabelDimensions.createDefault();
        File pdf = tmp.newFile("labels.pdf");
        assertTrue(new LabelGenerator(d).generateLabels(labels, pdf));

        float dpi = 300;
        // Converts label dimensions from PDF units, LabelGenerator.INCH of which make an inch,
        // into pixels of the page rendered at 300 dpi.
        float s = dpi / LabelGenerator.INCH;
        BufferedImage page;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            page = new PDFRenderer(doc).renderImage(0, s);
            // the printed text keeps letters outside ASCII
            assertTrue(new PDFTextStripper().getText(doc).contains("Größe"));
        }
        LabelScanner scanner = new LabelScanner();
        for (int i = 0; i < labels.size(); i++) {
            // the code fills the left square of each label
            float x = d.marginLeft + i * (d.labelWidth + d.gapLeft);
            // The scan area starts 2 units left of and above each label and is labelHeight + 4
            // units square, so the square code at the label's left end fits with a margin.
            assertEquals(labels.get(i), scanner.scanMore(page, Math.round((x - 2) * s), Math.round((d.marginTop - 2) * s),
                    Math.round((d.labelHeight + 4) * s), Math.round((d.labelHeight + 4) * s)));
        }
    }

    @Test
    public void scannerReadsOnlyInsideItsAreaClippedToTheImage() {
        BufferedImage code = new LabelGenerator(LabelGenerator.LabelDimensions.createDefault()).generateQRCode("Demo;1", 0);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.fillRect(0, 0, 400, 300);
        // The code is scaled four times and drawn against the right edge, at the top of the white
        // image.
        g.drawImage(code, 400 - code.getWidth() * 4, 0, code.getWidth() * 4, code.getHeight() * 4, null);
        g.dispose();

        LabelScanner scanner = new LabelScanner();
        // The area reaches past the top and right edges and is clipped to x 200..400, y 0..250,
        // which still holds the code.
        assertEquals("Demo;1", scanner.scanMore(image, 200, -50, 400, 300));
        // This left strip holds no part of the code pasted at the right edge, so no code is found.
        assertEquals("NOT FOUND", scanner.scanMore(image, 0, 0, 150, 300));
        // This area lies wholly outside the 400-pixel-wide image; the intersection is empty, and
        // NOT_FOUND is returned before any decoding.
        assertEquals("NOT FOUND", scanner.scanMore(image, 500, 0, 100, 100));
    }
}
