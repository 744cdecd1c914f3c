/*
 * Holds one traced image's outcome: file name, scale, creation time and root groups. getAllRoots
 * flattens the groups' roots in group order, and size rebuilds that list on each call.
 */
package de.qualenor.rd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageResult {

	public String filename = "";
	public double scale = 1.;
	public List<RootGroup> groups = new ArrayList<RootGroup>();
	public Date date = new Date();  
	
	public ImageResult() { }
	
	public ImageResult(String filename, double scale) {
		this();
		this.filename = filename;
		this.scale = scale;
	}
	
	public List<Root> getAllRoots() {
		List<Root> result = new ArrayList<Root>();
		
		for (RootGroup g : groups) {
			result.addAll(g.roots);
		}
		
		return result;
	}
	
	public int size() {
		return getAllRoots().size();
	}
	
}
