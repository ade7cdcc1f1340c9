/*
 * Starts BackgroundTask runs and checks the static status and progress once the status has left
 * -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackgroundTaskTest {

    private static void waitDone() throws InterruptedException {
        // 200 polls of 10 ms cap the wait at about 2 s.
        for (int i = 0; i < 200 && BackgroundTask.getStatus() == -1; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void sendCountsProgressUpToTotalAndSucceeds() throws InterruptedException {
        new BackgroundTask().start2("to", "text", 0, 3);
        waitDone();
        assertEquals(1, BackgroundTask.getStatus());
        assertEquals(3, BackgroundTask.getProgress());
    }

    @Test
    public void progressPastTotalFails() throws InterruptedException {
        new BackgroundTask().start2("to", "text", 4, 3);
        waitDone();
        assertEquals(0, BackgroundTask.getStatus());
    }
}
