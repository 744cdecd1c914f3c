package de.qualenor.rd;

import com.google.common.io.Files;

import de.qualenor.rd.ui.AbstractGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the tests share: example directories, synthetic images, a GUI that
 * tells when a job is done, and finding and driving Swing components.
 */
public class TestSupport {

    public static final File EXAMPLE = new File("examples/demo_red_small.jpg");

    /** A fresh directory holding a copy of the example image. */
    public static File exampleDir(TemporaryFolder tmp) throws IOException {
        // Uses the canonical path, so the directory string stays the same however the temporary
        // folder was reached.
        File dir = tmp.newFolder().getCanonicalFile();
        Files.copy(EXAMPLE, new File(dir, EXAMPLE.getName()));
        return dir;
    }

    /**
     * A gray image with a dark measure line at y=100 and bright roots
     * starting above it, each given as a polyline.
     */
    public static BufferedImage rootImage(int[][]... roots) {
        // The image is 300 x 300 with a background of 60. The dark band covers rows 97 to 102, and
        // the roots have a brightness of 210.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(60, 60, 60));
        g.fillRect(0, 0, 300, 300);
        g.setColor(new Color(15, 15, 15));
        g.fillRect(0, 97, 300, 6);
        g.setColor(new Color(210, 210, 210));
        for (int[][] root : roots) {
            for (int i = 1; i < root.length; i++) {
                // Three lines, each shifted one pixel sideways, make roots about 3 px wide. Only x
                // shifts, so near-horizontal segments stay one pixel thin.
                for (int d = -1; d <= 1; d++) {
                    g.drawLine(root[i - 1][0] + d, root[i - 1][1], root[i][0] + d, root[i][1]);
                }
            }
        }
        g.dispose();
        return image;
    }

    /** A result of one image with one group per label, each root given by its points. */
    public static ImageResult result(String filename, double scale, String[] labels, int[][][]... groups) {
        // Group n becomes region n with label labels[n], so labels needs at least as many entries
        // as there are groups.
        ImageResult result = new ImageResult(filename, scale);
        for (int n = 0; n < groups.length; n++) {
            List<Root> roots = new ArrayList<Root>();
            for (int[][] points : groups[n]) {
                Root root = new Root();
                for (int[] p : points) {
                    root.points.add(new Point(p[0], p[1]));
                }
                // The length is computed from the points as added.
                root.length = SimpleRootPathHelper.calcLength(root);
                roots.add(root);
            }
            // Every group shares the same measure line, from (10, 100) to (290, 102).
            result.groups.add(new RootGroup(n, new Line(new Point(10, 100), new Point(290, 102)), roots, labels[n]));
        }
        return result;
    }

    /** An AbstractGUI that tells when a job calls update() at its end. */
    public static class TestGUI extends AbstractGUI {
        /**
         * The count is one, so only the first update() releases waiters; later calls change
         * nothing.
         */
        public final CountDownLatch updated = new CountDownLatch(1);

        @Override
        public void update() {
            updated.countDown();
        }

        public List<JFrame> frames() {
            // Returns the field itself, so changes to it show in the GUI's list.
            return frames;
        }
    }

    /** A test with a temporary folder that closes the windows it opened. */
    public abstract static class WindowTest {
        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();

        @After
        public void closeWindows() throws Exception {
            // Disposes every window of the VM, not only those this test opened.
            disposeWindows();
        }
    }

    /** Waits up to 60 seconds for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs 600 checks 100 ms apart, 60 s in all. The condition is checked once more after the
        // last sleep.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    public static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run. Calling it on the event dispatch thread itself throws an Error.
        SwingUtilities.invokeAndWait(r);
    }

    /** The first component of the type inside the container. */
    public static <T extends Component> T find(Container c, Class<T> type) {
        // Searches depth first in component order. A matching container is returned before its
        // children are searched, and null means no match.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with the text inside the container. */
    public static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            // The text must match exactly, and a null text throws.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with the text in any showing window. */
    public static AbstractButton button(String text) {
        for (Window w : Window.getWindows()) {
            // Hidden windows are skipped.
            AbstractButton found = w.isShowing() ? button(w, text) : null;
            if (found != null) {
                return found;
            }
        }
        // Unlike the container variant, this throws instead of returning null.
        throw new AssertionError("no button " + text);
    }

    public static void disposeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Sends mouse events of the given kinds at the point to the component, on the EDT. */
    public static void mouse(Component c, int x, int y, int... ids) throws Exception {
        onEdt(() -> {
            for (int id : ids) {
                // Every event carries button 1 pressed and a click count of 1, and the events are
                // sent in the given order.
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    public static List<String> lines(File f) throws IOException {
        // split drops trailing empty lines and leaves any "\r" at the line ends.
        return Arrays.asList(Files.toString(f, com.google.common.base.Charsets.UTF_8).split("\n"));
    }
}
