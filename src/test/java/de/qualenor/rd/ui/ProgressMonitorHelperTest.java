/*
 * Starts a counting action through the progress dialog, then checks that its progress is reported
 * and that Cancel stops it. The action raises progress by 0.001 every 10 ms until canceled. Two
 * latches tell the test that the action has started and that it has left its loop.
 */
package de.qualenor.rd.ui;

import static org.junit.Assert.assertTrue;

import de.qualenor.rd.Msg;
import de.qualenor.rd.TestSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProgressMonitorHelperTest extends TestSupport.WindowTest {

    @Test
    public void startedActionReportsProgressAndCanBeCancelled() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        ProgressMonitorHelper pmh = new ProgressMonitorHelper("Counting") {
            @Override
            public void action(ProgressMonitorHelper p) {
                // The first step already sets progress to 0.001, so once running is released the
                // progress must be above zero.
                for (int i = 1; !p.isCanceled(); i++) {
                    p.setProgress(i / 1000.0);
                    running.countDown();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt ends the action without releasing stopped, so only a cancel
                        // lets the test pass.
                        return;
                    }
                }
                stopped.countDown();
            }
        };

        // The action starts only once Start is clicked.
        TestSupport.onEdt(() -> TestSupport.button(Msg.get("ProgressMonitorHelper.start")).doClick());
        assertTrue(running.await(10, TimeUnit.SECONDS));
        assertTrue(pmh.getProgress() > 0);

        TestSupport.onEdt(() -> TestSupport.button(Msg.get("cancel")).doClick());
        // Cancel sets the flag at once. The loop sees it at its next check, and the action must
        // finish within 10 seconds.
        assertTrue(pmh.isCanceled());
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
    }
}
