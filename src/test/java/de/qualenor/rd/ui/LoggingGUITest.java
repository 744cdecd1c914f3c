/*
 * Checks that the log window collects messages at info level and above, and that it is shown only
 * once an error arrives. The window is the first frame the test GUI has registered.
 */
package de.qualenor.rd.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.qualenor.rd.Logging;
import de.qualenor.rd.TestSupport;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Test;

public class LoggingGUITest extends TestSupport.WindowTest {

    @Test
    public void showsLoggedMessagesAndOpensOnErrors() throws Exception {
        TestSupport.TestGUI gui = new TestSupport.TestGUI();
        new LoggingGUI(gui);
        JFrame frame = gui.frames().get(0);
        JTextArea log = TestSupport.find(frame, JTextArea.class);

        Logging.debug("below the level");
        Logging.info("an info");
        // An info message alone does not show the window.
        assertFalse(frame.isVisible());
        Logging.error("an error", new IllegalStateException("the cause"));

        assertTrue(frame.isVisible());
        assertFalse(log.getText().contains("below the level"));
        assertTrue(log.getText().contains("an info\nan error\n"));
        // The exception's message is shown along with the error.
        assertTrue(log.getText().contains("the cause"));
    }
}
