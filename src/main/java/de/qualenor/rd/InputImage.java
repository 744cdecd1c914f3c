package de.qualenor.rd;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Representation of an input image
 */
public class InputImage {
	
	/**
	 * File extension for scaled images
	 */
	public static String EXTENSION = "jpg";
	
	/**
	 * File name suffix for result images
	 */
	public static String RESULT_SUFFIX = "result";
	
	/**
	 * File name suffix for scaled images
	 */
	public static String SCALED_SUFFIX = "scaled";

	/**
	 * Output files path for result / scaled images
	 */
	public static String OUTPUT_PATH = "output";
	
	/**
	 * Configuration namespace prefix for regions
	 */
	public static String REGION_NAMESPACE = "region";
	
	/**
	 * Config for the image
	 */
	protected Configuration config;
	
	/**
	 * Largest allowed image width. Image will be scaled if it is larger.
	 * <p>
	 * Can be adjusted through the configuration.
	 */
	@Option(initial=5200.0, range={500.0, 10000.0}, desc="Max. Bildbreite f\u00fcr Verwendung ohne Skalierung")
	protected int maxWidth;
	
	/**
	 * Number of regions
	 */
	@Option(initial=1.0, range={1.0, 10.0}, desc="Anzahl der Bildregionen mit zu messenden Wurzeln")
	protected int regionNum;
	
	/**
	 * Scale factor
	 */
	@Option(initial=1.0, range={}, desc="Skalierungsfaktor s = mm/pixel")
	protected double scale;
	
	/**
	 * The input image file
	 */
	private File file;
	
	/**
	 * Basename for output files
	 */
	private String outbasename;
	
	/**
	 * The loaded image
	 */
	private BufferedImage image;
	
	/**
	 * Create the InputImage and prepare its output directory
	 * @param f	image file
	 * @param config	configuration applied to the image
	 * @throws IOException if the output directory can't be used
	 */
	public InputImage(File f, Configuration config) throws IOException {
		// The canonical file is absolute, so getParent() below always has a parent directory to
		// put the output folder in, even for a bare name like "a.jpg".
		file = f.getCanonicalFile();
		this.config = config;
		// This must run before anything reads maxWidth, regionNum or scale.
		config.applyTo(this);
		
		String dirname = file.getParent();
		File output = new File(dirname + '/' + OUTPUT_PATH);
		String outdirname = output.getPath() + '/';
		// The original name, extension included, is the stem of every output file. For "photo.jpg"
		// the scaled copy is "output/photo.jpg_scaled.jpg" and the result stem is
		// "output/photo.jpg_result".
		outbasename = outdirname + f.getName();
		// A plain file named like the output directory makes every output path unusable, so
		// construction fails at once.
		if (output.exists() && !output.isDirectory())
			throw new IOException("Output dir " + outdirname + " exists and is not a directory");
		if (!output.exists()) {
			Logging.info("Generating output dir " + output.getPath());
			// mkdir creates only one level. That is enough here because the parent is the image's
			// own directory.
			output.mkdir();
		}
	}

	/**
	 * Clean up all resources to be able to efficiently discard the input image
	 */
	public void flush() {
		// The pixels are handed back before the field is replaced, while the old image can still
		// be reached.
		ImageHelper.reposit(image);
		image = ImageHelper.flushed(image);
	}
	
	/**
	 * Get the image scale
	 * @return	scale factor
	 */
	public double getScale() {
		return scale;
	}
	
	/**
	 * Get all regions that were configured for this image
	 * @return	list of regions
	 */
	public List<InputRegion> getRegions() {
		List<InputRegion> result = new ArrayList<InputRegion>();
		// Region indexes start at 0, so their namespaces are "region0", "region1" and so on.
		for (int i = 0; i < regionNum; i++)
			result.add(new InputRegion(i, this, config.getNamespace(REGION_NAMESPACE + i)));
		
		return result;
	}
	
	/**
	 * Returns the image, scaling it if necessary.
	 * <p>
	 * The image will be scaled if it is larger than maxWidth.
	 * @return image - scaled or original if possible
	 */
	public BufferedImage getImage() {
		// The image is loaded once. Later calls return the cached image until flush() runs.
		if (image == null) {
			image = ImageHelper.loadImage(file);
			// Only the width is tested. The height is scaled by the same factor, so the aspect
			// ratio is kept.
			if (image.getWidth() > maxWidth) {
				String scaledName = outbasename + "_" + SCALED_SUFFIX + '.' + EXTENSION;
				
				// A scaled copy whose timestamp equals the source's still counts as current and is
				// reused.
				if (existsAndIsNewerThanOriginal(scaledName))
					Logging.info("Using previously scaled image");
				else {
					Logging.info("Scaling " + getFilename());
					// This local factor is separate from the mm/pixel field. Example: maxWidth
					// 5200 and a 6000x4000 image give 0.8667, so the new size is 5200x3467.
					double scale = 1.0 * maxWidth / image.getWidth();
					int newWidth = (int)Math.round(image.getWidth() * scale);
					int newHeight = (int)Math.round(image.getHeight() * scale);
					BufferedImage newImage = ImageHelper.getImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
					Graphics g = newImage.getGraphics();
					g.drawImage(image.getScaledInstance(newWidth, newHeight, BufferedImage.SCALE_SMOOTH), 0, 0, null);
					g.dispose();
					ImageHelper.saveImage(newImage, scaledName);
					ImageHelper.reposit(newImage);
				}
				// The image is read back from disk in both branches. The caller therefore always
				// gets the saved JPEG, whether it was just written or reused.
				image = ImageHelper.loadImage(new File(scaledName));
			}
		}
		return image;
	}
	
	/**
	 * Loads and returns the result image
	 * 
	 * @return	result image
	 * @throws RuntimeException if no result image exists
	 */
	public BufferedImage getResultImage() {
		// jpg is checked before png, and the first existing file wins.
		String[] exts = { "jpg", "png" };
		for (String e : exts) {
			File f = new File(getResultFilename() + '.' + e);
			if (f.exists())
				return ImageHelper.loadImage(f);
		}
		throw new RuntimeException("Result File for " + getFilename() + " not found");
	}
	
	/**
	 * Returns the image file
	 * @return image file
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * Returns the image file name
	 * @return file name
	 */
	public String getFilename() {
		return file.getPath();
	}
	
	/**
	 * Returns the short image file name
	 * @return short file name
	 */
	public String getShortFilename() {
		return file.getName();
	}
	
	/**
	 * The name has no extension. getResultImage appends "jpg" or "png".
	 */
	public String getResultFilename() {
		return outbasename + "_" + RESULT_SUFFIX;
	}
	
	public Configuration getConfig() {
		return config;
	}
	
	/**
	 * Indicates whether the target file exists and is newer
	 * than the original file {@link #file}.
	 * 
	 * @param scaledName	scaled image file name
	 * @return <tt>true</tt> if it exists and is newer than the original
	 */
	private boolean existsAndIsNewerThanOriginal(String scaledName) {
		File scaled = new File(scaledName);
		boolean exists = scaled.isFile();
		// lastModified() is 0 for a missing file, so the isFile() check decides that case.
		boolean newer = scaled.lastModified() >= file.lastModified();
		return exists && newer;
	}
	
	/**
	 * Create an InputImage for a given file
	 * @param filename	file to load
	 * @return	object preparing and holding the image
	 * @throws IOException	if preparing the image failed
	 */
	public static InputImage forFilename(String filename) throws IOException {
		// The configuration is looked up for the file's own path. forDirectory instead shares one
		// configuration among all images.
		Configuration config = Configuration.forPath(filename);
		return new InputImage(new File(filename), config);
	}
	
	/**
	 * Create a list of InputImages for each image file contained in the given directory
	 * @param dirname	directory name
	 * @return list of InputImages
	 * @throws IOException	if preparing an image failed
	 */
	public static List<InputImage> forDirectory(String dirname) throws IOException {
		File dir = new File(dirname);
		return forDirectory(dir);
	}
	
	public static List<InputImage> forDirectory(File dir) throws IOException {
		List<InputImage> result = new ArrayList<InputImage>();
		// A missing directory is logged and yields an empty list rather than an exception.
		if (!dir.isDirectory()) {
			Logging.error("Input dir " + dir.getAbsolutePath() + " not found");
		} else {
			Configuration config = Configuration.forPath(dir.getPath());
			
			File[] list = dir.listFiles();
			// Files are ordered by lower-cased name, so images are processed in the same order
			// regardless of case.
			Arrays.sort(list, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					String name1 = o1.getName().toLowerCase();
					String name2 = o2.getName().toLowerCase();
					return name1.compareTo(name2);
				}
			});
			// Only regular image files are kept. The configuration file and dot-files are
			// excluded.
			for (File f : list)
				if (f.isFile() && ImageHelper.isImageFile(f) && !f.getName().equals(Configuration.FILENAME) && !f.getName().startsWith("."))
					result.add(new InputImage(f, config));
		}
		
		return result;
	}
}
