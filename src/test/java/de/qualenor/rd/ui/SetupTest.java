/*
 * Draws two regions in the setup window, saves them, and checks that InputImage reads the same
 * regions back from the directory's config file. It then checks that setting a new image panel
 * replaces the shown one. The region button switches drawing on and off, and each region is drawn
 * by a press followed by a drag that ends in a release.
 */
package de.qualenor.rd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.qualenor.rd.InputImage;
import de.qualenor.rd.InputRegion;
import de.qualenor.rd.Msg;
import de.qualenor.rd.TestSupport;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

public class SetupTest extends TestSupport.WindowTest {

    @Test
    public void regionsDrawnAndSavedAreReadBackByInputImage() throws Exception {
        File image = new File(TestSupport.exampleDir(tmp), TestSupport.EXAMPLE.getName());

        SimpleSetupGUI setup = new SimpleSetupGUI(new TestSupport.TestGUI());
        setup.run(image.getPath());
        JFrame frame = setup.getFrame();
        InfoPanel ip = TestSupport.find(frame, InfoPanel.class);

        String regions = Msg.get("SimpleSetupController.regionMode");
        TestSupport.onEdt(() -> TestSupport.button(frame, regions).doClick());
        // two regions side by side, both down to the bottom edge
        TestSupport.mouse(ip, 30, 240, MouseEvent.MOUSE_PRESSED);
        TestSupport.mouse(ip, 290, 799, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED);
        TestSupport.mouse(ip, 310, 240, MouseEvent.MOUSE_PRESSED);
        TestSupport.mouse(ip, 570, 799, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED);
        // Region mode is switched off again before saving.
        TestSupport.onEdt(() -> TestSupport.button(frame, regions).doClick());
        TestSupport.onEdt(() -> TestSupport.button(frame, Msg.get("SimpleSetupController.save")).doClick());

        File config = new File(image.getParentFile(), "config.properties");
        // At least one region key is written to the config next to the image.
        assertTrue(TestSupport.lines(config).stream().anyMatch(l -> l.startsWith("region1-InputRegion.labelStartX")));
        List<InputRegion> read = InputImage.forFilename(image.getPath()).getRegions();
        assertEquals(2, read.size());
        // The second region has x 310, y 240, width 570 - 310 = 260 and height 799 - 240 = 559,
        // each within a pixel.
        Rectangle area = read.get(1).getArea();
        assertEquals(310, area.x, 1);
        assertEquals(240, area.y, 1);
        assertEquals(260, area.width, 1);
        assertEquals(559, area.height, 1);

        // a new image panel replaces the shown one
        ContainerPanel container = TestSupport.find(frame, ContainerPanel.class);
        TestSupport.onEdt(() -> container.setInfoPanel(new InfoPanel(TestSupport.rootImage())));
        assertEquals(2, ((Container) container.splitPanel.getRightComponent()).getComponentCount());
    }
}
