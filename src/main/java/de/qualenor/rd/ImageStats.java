/*
 * Record of per-image summary values: file name, scale, group and root counts, and a labelled
 * flag; getShortFilename drops the directory part.
 */
package de.qualenor.rd;

import java.io.File;

public class ImageStats {
	
	public String filename = "";
	public double scale = 1.;
	public int groupNum = 0;
	public int rootNum = 0;
	public boolean labelled = false;
	
	public ImageStats() { }
	
	public ImageStats(String filename, double scale, 
			int groupNum, int rootNum,
			boolean labelled) {
		this();
		this.filename = filename;
		this.scale = scale;
		this.groupNum = groupNum;
		this.rootNum = rootNum;
		this.labelled = labelled;
	}
	
	public String getShortFilename() {
		return new File(filename).getName();
	}
}
