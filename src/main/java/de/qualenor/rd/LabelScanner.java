package de.qualenor.rd;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the QR code labels (see {@link LabelGenerator}) of image regions
 */
public class LabelScanner {

	/**
	 * Label of a region whose code could not be read
	 */
	public static final String NOT_FOUND = "NOT FOUND";

	/**
	 * Hints for the QR code reader
	 */
	private Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	public LabelScanner() {
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	/**
	 * Decode the QR code inside the given area of the image
	 * @param image	image holding the code
	 * @param x	left edge of the area
	 * @param y	upper edge of the area
	 * @param width	width of the area
	 * @param height	height of the area
	 * @return	the text of the code, or NOT FOUND
	 */
	public String scanMore(BufferedImage image, int x, int y, int width, int height) {
		Rectangle area = new Rectangle(x, y, width, height).intersection(
				new Rectangle(image.getWidth(), image.getHeight()));
		if (area.isEmpty()) {
			return NOT_FOUND;
		}

		int[] pixels = image.getRGB(area.x, area.y, area.width, area.height, null, 0, area.width);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(area.width, area.height, pixels)));
		try {
			return new QRCodeReader().decode(bitmap, hints).getText();
		} catch (ReaderException e) {
			return NOT_FOUND;
		}
	}
}
