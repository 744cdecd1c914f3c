/*
 * Recycles BufferedImages by exact width, height and type. Free images sit in pool and handed-out
 * ones in inUse; getImage moves one across and reposit moves it back. A reused image is cleared
 * before it is returned. Each move is logged at debug level with the calling method and per-size
 * counts of both lists.
 */
package de.qualenor.rd;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePool {
	
	private List<BufferedImage> pool;
	private List<BufferedImage> inUse;
	
	public ImagePool() {
		pool = new ArrayList<BufferedImage>();
		inUse = new ArrayList<BufferedImage>();
	}
	
	public BufferedImage getImage(int width, int height) {
		return getImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * A newly created image is not in pool, so the remove call changes nothing for it; either way
	 * the image ends up in inUse.
	 */
	public BufferedImage getImage(int width, int height, int type) {
		
		BufferedImage pooled = null;
		
		for (BufferedImage i : pool) {
			if (i.getWidth() == width 
					&& i.getHeight() == height
					&& i.getType() == type) {
				pooled = ImageHelper.clear(i);
				break;
			}
		}
		
		if (pooled == null) {
			Logging.info(String.format(
					"Creating new image %dx%dx%d", 
					width, height, type));
			pooled = new BufferedImage(width, height, type);
		}
		
		pool.remove(pooled);
		inUse.add(pooled);
		
		Logging.debug(String.format(
				"Get %dx%dx%d from %s", 
				width, height, type, 
				getCaller()));
		logStats();
		
		return pooled;
	}
	
	/**
	 * Images this pool never handed out, or that were already returned, are ignored.
	 */
	public void reposit(BufferedImage i) {
		if (inUse.contains(i)) {
			inUse.remove(i);
			pool.add(i);
			
			Logging.debug(String.format(
					"Reposit %dx%dx%d from %s", 
					i.getWidth(), i.getHeight(), i.getType(), 
					getCaller()));
			logStats();
		}
	}
	
	public int size() {
		return pool.size() + inUse.size();
	}
	
	public void logStats() {
		Logging.debug("ImagePool Stats");
		Logging.debug("---------------");
		Logging.debug(String.format("Total: %d", pool.size() + inUse.size()));
		
		logStats("Pool", pool);
		logStats("In Use", inUse);
	}
	
	private void logStats(String title, List<BufferedImage> images) {
		Map<String, Integer> stats = new HashMap<String, Integer>();
		
		for (BufferedImage i : images) {
			String label = String.format("%dx%dx%d", i.getWidth(), i.getHeight(), i.getType());
			int count = 0;
			
			if (stats.containsKey(label)) {
				count = stats.get(label);
			}
			
			stats.put(label, count + 1);
		}
		
		Logging.debug(String.format("%s: %d", title, images.size()));
		for (String label : stats.keySet()) {
			Logging.debug(String.format("%d x %s", stats.get(label), label));
		}
	}
	
	/**
	 * The thrown exception only supplies a stack trace. stack[1] is the direct caller, and frames
	 * with that same method name are skipped, so a chain such as getImage(w,h) calling
	 * getImage(w,h,type) reports the method outside that chain.
	 */
	public static String getCaller() {
		// Get current thread stack trace.
		try {
			throw new Exception("Who called me?");
		} catch (Exception e) {

			StackTraceElement[] stack = e.getStackTrace();

			// Note: Start loop with 1, as 0 is current (getCaller) method
			for (int l = 1; l < stack.length; l++) {

				StackTraceElement level = stack[l];
				String className = level.getClassName();
				String methodName = level.getMethodName();

				if (methodName.equals(stack[1].getMethodName()) == false) {

					return String.format("%s.%s()", className, methodName);
				}
			}

			return "Caller not found";
		}
	}

}
