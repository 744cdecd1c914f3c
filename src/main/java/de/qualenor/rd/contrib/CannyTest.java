/*
 * Runs Canny edge detection on a sample image, forces every pixel with nonzero brightness to full
 * value and every other pixel to zero, and saves the result beside the input. The canny helper
 * sets both thresholds and the source image before calling process(), and only then reads the
 * edges image.
 */
package de.qualenor.rd.contrib;

import de.qualenor.rd.GrayFilter;
import de.qualenor.rd.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class CannyTest {
    public static void main(String[] args) throws IOException {
        BufferedImage in = ImageHelper.loadImage("examples/demo_red_small.jpg");
        
        System.out.println("Starting edge detection");
        
        BufferedImage edges = canny(in);
       
        System.out.println("Improving result");
        
        edges = new ImageHelper(edges).filtered(new GrayFilter() {
            @Override
            public double filter(ImageHelper h, int x, int y, int rgb) {
                // Binarises the detector output, so faint edge pixels come out as strongly as
                // strong ones.
                return h.getPixelBrightness(x, y) > 0 ? 1 : 0;
            }
        }).getImage();
        
        System.out.println("Saving");
        
        ImageHelper.saveImage(edges, "examples/demo_red_small_edges.jpg");
    }
    
    public static BufferedImage canny(BufferedImage in) {
        CannyEdgeDetector detector = new CannyEdgeDetector();
        detector.setLowThreshold(0.9f);
        detector.setHighThreshold(1.2f);
        detector.setSourceImage(in);
        detector.process();
        
        return detector.getEdgesImage();
    }
}
