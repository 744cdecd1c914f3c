/*
 * Builds a root path from the particle sets of successive iterations: every second iteration adds
 * its weight-averaged sample position as a path point. The end node starts as the first such point
 * and moves to the latest one whenever setEndNodeCandidate is called. findRoot returns the path up
 * to the end node with its polyline length, and drawInfo paints every stored sample plus that
 * path.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class SimpleRootPathHelper implements RootPathHelper
{
	private static int STEPPING = 2;
	
	private List<List<RootSample>> iterations = new ArrayList<>();
	private Point endNode;
	private Point lastBestSample;
	private List<Point> path = new ArrayList<>();

	@Override
	public void addIteration(List<RootSample> samples)
	{
		// Tests the count before this iteration is stored, so iterations 0, 2, 4 and so on
		// contribute points.
		if(iterations.size() % STEPPING == 0)
		{
			double y = 0;
			double x = 0;
			double cumulweight = 0;

			for(int i = 0; i < samples.size(); i++)
			{
				RootSample s = samples.get(i);
				double weight = s.getSampleWeight();
				y += s.getPosition().y * weight;
				x += (s.getPosition().x) * weight;
				cumulweight += weight;
			}

			// When all weights are zero no point is added, which avoids dividing by zero.
			if(cumulweight > 0)
			{
				Point mean = new Point((int)Math.round(x / cumulweight), (int)Math.round(y / cumulweight));
				
				path.add(mean);
				
				lastBestSample = mean;
				
				if(endNode == null)
				{
					endNode = mean;
				}
			}
		}
		
		iterations.add(samples);
	}

	@Override
	public void setEndNodeCandidate()
	{
		this.endNode = lastBestSample;
	}

	@Override
	public Root findRoot()
	{
		Root root = new Root();
		
		// iterate over path, until endNode
		
		if(path != null)
		{
			for(Point p : path)
			{
				root.points.add(p);
				
				// Compared by identity: endNode is one of the Point objects held in path, so the
				// loop stops exactly there; with a null endNode the whole path is taken.
				if(p == endNode)
				{
					break;
				}
			}
		}
		
		root.length = calcLength(root);
		
		return root;
	}
	
	/**
	 * Sums distances between consecutive points, e.g. (0,0), (3,4), (3,10) gives 5 + 6 = 11; zero
	 * or one point gives 0.
	 */
	public static double calcLength(Root root)
	{
		double length = 0;
		Point previous = null;
		
		for(Point p : root.points)
		{
			if(previous != null)
			{
				length += previous.distance(p);
			}
			
			previous = p;
		}
		
		return length;
	}

	@Override
	public void drawInfo(BufferedImage image)
	{
		for(List<RootSample> iteration : iterations)
		{
			for(RootSample s : iteration)
			{
				ImageHelper.putPixel(image, s.getPosition(), ColorUtils.addAlpha(Color.BLUE, 0.4f));
			}
		}
		
		List<Point> points = findRoot().points;
		Polygon poly = new Polygon();
		
		for (Point p : points)
		{
			poly.addPoint(p.x, p.y);
		}
		
		Graphics2D g = image.createGraphics();
		g.setColor(Color.YELLOW);
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
		g.dispose();
	}

}
