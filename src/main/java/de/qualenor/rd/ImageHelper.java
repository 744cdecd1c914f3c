/*
 * Wraps a BufferedImage with a default color channel and derives per-pixel brightness values in
 * 0..1. The neighbourhood means, weighted circles, 3x3 masks, root-end contrast and non-maximum
 * suppression all build on those values. Pixels outside the image read as 0, so every
 * neighbourhood method darkens near the border instead of failing. Static helpers load, save,
 * scale and clear images. While USE_IMAGE_POOL is true, getImage and reposit route image
 * allocation through one shared ImagePool.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.ColorUtils;
import de.qualenor.rd.utils.MathUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageHelper {
	
	/**
	 * Channel values are right-shift amounts into a packed RGB int; any negative channel, such as
	 * ALL, averages red, green and blue instead.
	 */
	public static final int ALL = -1;
	public static final int RED = 4*4;
	public static final int GREEN = 4*2;
	public static final int BLUE = 0;
	
	/**
	 * Read on every getImage and reposit call, so images handed out before switching it off are
	 * never returned to the pool.
	 */
	public static boolean USE_IMAGE_POOL = true;
	public static ImagePool pool = new ImagePool();
	
	
	private BufferedImage image;
	private int defaultChannel;
	
	public ImageHelper(BufferedImage image) {
		this(image, ALL);
	}
	
	public ImageHelper(BufferedImage image, int defaultChannel) {
		this.image = image;
		this.defaultChannel = defaultChannel;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public int getWidth() {
		return image.getWidth();
	}
	
	public int getHeight() {
		return image.getHeight();
	}
	
	public int getDefaultChannel() {
		return defaultChannel;
	}

	public double getPixelBrightness(int x, int y, int channel) {
		if (x < 0 || x >= image.getWidth()
				|| y < 0 || y >= image.getHeight()) return 0;
		
		int pixel = image.getRGB(x, y);
		
		// Example for 0xFF8000 with ALL: r=255, g=128, b=0 gives (1 + 0.502 + 0)/3, about 0.501.
		if (channel < 0) {
			int r = (pixel >> RED) & 0xFF;
			int g = (pixel >> GREEN) & 0xFF;
			int b = (pixel >> BLUE) & 0xFF;
			
			return (r/255. + g/255. + b/255.) / 3.;
		} else {
			// The channel is used directly as the shift, so only 0, 8, 16 and 24 (alpha) select
			// one whole byte.
			int ch = (pixel >> channel) & 0xFF;
			
			return ch / 255.;
		}
	}
	
	public double getPixelBrightness(int x, int y) {
		return getPixelBrightness(x, y, defaultChannel);
	}
	
	/**
	 * Averages the (2r+1)² pixels of the square centred on (x, y). Out-of-image pixels add 0 but
	 * still count, so at a corner with r=1, where only 4 of 9 pixels are inside, their sum is
	 * divided by 9.
	 */
	public double getMeanBrightness(int x, int y, int channel, int r) {
		double b = 0.;
		int count = 0;
		
		for (int u=-r; u<=r; u++) {
			for (int v=-r; v<=r; v++) {
				int realX = x + u;
				int realY = y + v;
				
				b += getPixelBrightness(realX, realY, channel);
				count++;
			}
		}
		
		return b/count;
	}
	
	public double getMeanBrightness(int x, int y, int r) {
		return getMeanBrightness(x, y, defaultChannel, r);
	}
	
	public double getMeanBrightness(int x, int y) {
		return getMeanBrightness(x, y, defaultChannel, 1);
	}
	
	/**
	 * With weights 1 - d²/r² and r=2, the centre gets 1, (1,0) gets 0.75, (1,1) gets 0.5 and (2,0)
	 * gets 0, so the rim adds nothing; the default channel is always used.
	 */
	public double getWeightedCircularBrightness(int x, int y, int r) {
		// Weight falls off quadratically towards the circle's edge
		double b = 0.;
		double count = 0.;
		
		for (int u=-r; u<=r; u++) {
			for (int v=-r; v<=r; v++) {
				if (u*u + v*v <= r*r) {
					int realX = x + u;
					int realY = y + v;
					
					double weight = 1. - 1.*(u*u + v*v)/(r*r);
					
					b += weight * getPixelBrightness(realX, realY, defaultChannel);
					count += weight;
				}
			}	
		}
		
		return b/count; 
	}
	
	/**
	 * Applies a 3x3 mask, indexed [row][column], around (x, y) and rescales the result to 0..1.
	 * min sums the negative weights and max the positive ones, so for either Sobel mask min=-4 and
	 * max=4, and a flat area with result 0 maps to 0.5. The mask needs at least one nonzero weight
	 * so the range is not zero.
	 */
	public double getFilteredBrightness(int x, int y, double[][] mask) {
		double result = 0.;
		double min = 0.;
		double max = 0.;
		
		for (int v=0; v<3; v++) {
			for (int u=0; u<3; u++) {
				double b = getPixelBrightness(x+(u-1), y+(v-1), defaultChannel);
				result += b * mask[v][u];
				min = Math.min(min, min + mask[v][u]);
				max = Math.max(max, max + mask[v][u]);
			}	
		}
		
		double range = max - min; 
		return (result-min) / range;
	}
	
	public double getHSobelBrightness(int x, int y) {
		double[][] mask = {
				{-1, 0, 1},
				{-2, 0, 2},
				{-1, 0, 1}
		};
		return getFilteredBrightness(x, y, mask);
	}
	
	public double getVSobelBrightness(int x, int y) {
		double[][] mask = {
				{-1, -2, -1},
				{ 0,  0,  0},
				{ 1,  2,  1}
		};
		return getFilteredBrightness(x, y, mask);
	}
	
	/**
	 * Compares box means of radius dist centred dist pixels away. The above-versus-centre and
	 * left/right-average-versus-below differences are averaged, which keeps the result in 0..1.
	 * Neighbouring boxes overlap because each spans 2·dist+1 pixels but is shifted by only dist.
	 */
	public double getRootEndFiltered(int x, int y, int dist) {
		double current = getMeanBrightness(x, y, defaultChannel, dist);
		
		double left = getMeanBrightness(x-dist, y, defaultChannel, dist);
		double right = getMeanBrightness(x+dist, y, defaultChannel, dist);
		
		double above = getMeanBrightness(x, y-dist, defaultChannel, dist);
		double below = getMeanBrightness(x, y+dist, defaultChannel, dist);
				
		double leftright = (left + right)/2;  
		return (Math.abs(above-current) + Math.abs(leftright-below))/2;
	}
	
	/**
	 * Keeps the pixel's brightness only if no pixel within the circle is strictly brighter. Ties
	 * survive, so a flat plateau keeps all its pixels; out-of-image pixels read 0 and never
	 * suppress.
	 */
	public double getNonMaximumSuppressed(int x, int y, int radius) {
		double value = getPixelBrightness(x, y);
		
		for (int u=x-radius; u<=x+radius; u++)
			for (int v=y-radius; v<=y+radius; v++)
				if( (u-x)*(u-x) + (v-y)*(v-y) <= radius*radius)
					if (value < getPixelBrightness(u, v))
						return 0.;
		
		return value;
	}
	
	/**
	 * Returns {mean, standard deviation} of default-channel brightness over the whole image. The
	 * index x*h+y fills each slot exactly once, and the order does not affect the statistics.
	 */
	public double[] getValueStats() {
		int w = getWidth();
		int h = getHeight();
		
		double[] values = new double[w*h];
		
		for (int x=0; x<w; x++) {
			for (int y=0; y<h; y++) {
				values[x*h+y] = getPixelBrightness(x,y);
			}
		}
		
		return new double[]{
				MathUtil.mean(values),
				MathUtil.std(values)
		};
	}
	
	/**
	 * Same {mean, std} pair for the given points only; points outside the image contribute 0.
	 */
	public double[] getValueStats(List<Point> points) {
		double[] values = new double[points.size()];
		
		for (int i=0; i<points.size(); i++) {
			Point p = points.get(i);
			values[i] = getPixelBrightness(p.x,p.y);
		}
		
		return new double[]{
				MathUtil.mean(values),
				MathUtil.std(values)
		};
	}
	
	public Rectangle getCoordinates(double relX, double relY, double relWidth, double relHeight) {
		return getCoordinates(image, relX, relY, relWidth, relHeight);
	}
	
	/**
	 * Copies the w×h block starting at (x, y) of this image into the top-left corner of target.
	 * Source and destination rectangles have equal size, so no scaling happens.
	 */
	public void copyRegion(BufferedImage target, int x, int y, int w, int h) {
		Graphics2D g = target.createGraphics();
		g.drawImage(image, 
				0, 0, w, h, 
				x, y, x+w, y+h, 
				null);
		g.dispose();
	}
	
	/**
	 * Iterates over this image's size, so other and output must be at least as large. Each output
	 * pixel gets the absolute brightness difference as an equal gray triple; a black and a white
	 * 10x10 image give a total of 100.
	 */
	public float subtract(BufferedImage other, BufferedImage output) {
		// output is written with subtracted grayscale values
		// returns sum of abs differences
		
		float total = 0f;
		ImageHelper otherHelper = new ImageHelper(other, defaultChannel);
		
		for (int x=0; x<image.getWidth(); x++) {
			for (int y=0; y<image.getHeight(); y++) {
				float difference = (float)Math.abs(getPixelBrightness(x, y) - otherHelper.getPixelBrightness(x, y));
				
				total += difference;
				output.setRGB(x, y, ColorUtils.pack(difference, difference, difference));
			}
		}
		
		return total;
	}
	
	/**
	 * getSubimage shares its data with the parent, so writes through the returned helper change
	 * this image.
	 */
	public ImageHelper getRegion(int x, int y, int w, int h) {
		return new ImageHelper(image.getSubimage(x, y, w, h), defaultChannel);
	}
	
	/**
	 * A scale of 1 yields a helper over the very same image, not a copy.
	 */
	public ImageHelper scaled(double scale) {
		return new ImageHelper(scaled(image, scale), defaultChannel);
	}
	

	/**
	 * h captures this helper because inside the anonymous filter, this refers to the filter. f
	 * receives the helper, the coordinates and the original RGB, and its value is written as gray
	 * into a new TYPE_INT_RGB image of the same size.
	 */
	public ImageHelper filtered(GrayFilter f) {
		final ImageHelper h = this;
		ImageFilter internal = new RGBImageFilter() {
			
			@Override
			public int filterRGB(int x, int y, int rgb) {
				
				float b = (float)f.filter(h, x, y, rgb);
				return ColorUtils.pack(b, b, b);
			}
		};
		
		ImageProducer p = new FilteredImageSource(image.getSource(), internal);
		Image i = Toolkit.getDefaultToolkit().createImage(p);
		
		BufferedImage n = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = n.createGraphics();
		g.drawImage(i, 0, 0, null);
		g.dispose();
		
		return new ImageHelper(n, defaultChannel);
	}
	
	public static BufferedImage getImage(int width, int height) {
		return getImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}
	
	public static BufferedImage getImage(int width, int height, int type) {
		if (USE_IMAGE_POOL) {
			return pool.getImage(width, height, type);
		} else {
			return new BufferedImage(width, height, type);
		}
	}
	
	/**
	 * Does nothing while the pool is disabled; the pool itself ignores images it did not hand out.
	 */
	public static void reposit(BufferedImage img) {
		if (USE_IMAGE_POOL) {
			pool.reposit(img);
		}
	}
	
	/**
	 * Points outside the image are silently skipped.
	 */
	public static void putPixel(BufferedImage image, Point p, Color color) {
		
		if (new Rectangle(image.getWidth(), image.getHeight()).contains(p)) {
			image.setRGB(p.x, p.y, color.getRGB());
		}
	}
	
	/**
	 * Translucent images get a fully transparent white background, so clearRect wipes them to
	 * transparency; other images are cleared to the graphics' default background. Returns the same
	 * image.
	 */
	public static BufferedImage clear(BufferedImage img) {
		Graphics2D g = img.createGraphics();

		if (img.getTransparency() == Transparency.TRANSLUCENT) {
			g.setBackground(new Color(255, 255, 255, 0));
		}

		g.clearRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();

		return img;
	}

	/**
	 * The int cast truncates: relX 0.333 on a 100-pixel-wide image gives x=33, and relWidth 0.25
	 * on 1000 pixels gives 250.
	 */
	public static Rectangle getCoordinates(BufferedImage img, double relX, double relY, double relWidth, double relHeight) {
		int x = (int) (relX * img.getWidth());
		int y = (int) (relY * img.getHeight());
		int width = (int) (relWidth * img.getWidth());
		int height = (int) (relHeight * img.getHeight());

		return new Rectangle(x, y, width, height);
	}
	
	public static BufferedImage loadImage(String filename) {
		return loadImage(new File(filename));
	}
	
	/**
	 * ImageIO.read returns null when no reader fits the data, so callers can get null without an
	 * exception; an IOException is printed and rethrown unchecked.
	 */
	public static BufferedImage loadImage(InputStream i) {
		try {
			return ImageIO.read(i);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error while reading image from Stream");
		}
	}

	public static BufferedImage loadImage(File file) {
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error while reading image "+file.getPath());
		}
	}
	
	/**
	 * Images with alpha are saved as PNG and others as JPEG. The extension is appended unless the
	 * name already ends with it, ignoring case, so "out.JPG" stays as it is but "out.jpeg" becomes
	 * "out.jpeg.jpg".
	 */
	public static void saveImage(BufferedImage image, String filename) {
		Logging.info("Saving image to "+filename);
		String type;
		
		if (image.getColorModel().hasAlpha()) {
			type = "png";
		} else {
			type = "jpg";
		}
		
		if (!filename.toLowerCase().endsWith("."+type)) {
			filename = filename + "." + type;
		}
		
		try {
			ImageIO.write(image, type, new File(filename));
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error while writing image "+filename);
		}
	}

	public static void saveImage(BufferedImage image, File file) {
		saveImage(image, file.getPath());
	}
	
	/**
	 * Always returns null, so a caller can flush and drop a reference in one step, as in img =
	 * flushed(img).
	 */
	public static BufferedImage flushed(Image image) {
		if (image != null) {
			image.flush();
		}
		
		return null;
	}

	/**
	 * A scale of 1 returns original itself; otherwise filter with a null destination creates a new
	 * image.
	 */
	public static BufferedImage scaled(BufferedImage original, double scale, int interpolation) {
		if (scale == 1.) return original;
		
		AffineTransform at = new AffineTransform();
		at.scale(scale, scale);
		AffineTransformOp scaleOp = 
		   new AffineTransformOp(at, interpolation);
		return scaleOp.filter(original, null);	
	}
	
	public static BufferedImage scaled(BufferedImage original, double scale) {
		return scaled(original, scale, AffineTransformOp.TYPE_BILINEAR);	
	}
	
	/**
	 * Checks only the file name's extension, case-insensitively, not the content.
	 */
	public static boolean isImageFile(File f) {
		String n = f.getName().toLowerCase();
		
		for (String e : new String[]{".jpg", ".jpeg", ".png", ".bmp"}) {
			if (n.endsWith(e)) return true;
		}
		
		return false;
	}

}
