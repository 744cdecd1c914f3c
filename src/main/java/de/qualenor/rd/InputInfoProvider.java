package de.qualenor.rd;

import de.qualenor.rd.ui.Style;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 * Class for retrieving, and storing info about a single input image.
 * Is used for drawing information (e.g. regions) over a tab GUI
 */
public class InputInfoProvider implements InfoProvider {
    private InputImage input;
    private List<InputRegion> regions;

    @Override
    public void drawInfo(Graphics2D g) {
        // drawString takes a baseline, so adding the font size moves each label inside the
        // region's top edge.
        int size = g.getFont().getSize();
        // Stays null until setInput is called, so nothing is drawn before then.
        if (regions != null) {
            int num = 1;
            // Regions are labelled from 1 in list order.
            for (InputRegion region : regions) {
                Rectangle r = region.getArea();
                g.setColor(Style.INPUTINFO_REGION_COLOR);
                g.setStroke(new BasicStroke(1));
                g.draw(r);
                g.drawString("Region " + num, r.x + 5, r.y + 5 + size);
                num++;
            }
        }
    }

    /**
     * The input must not be null; its regions are fetched immediately.
     */
    public void setInput(InputImage currentInput) {
        this.input = currentInput;
        this.regions = input.getRegions();
    }
}
