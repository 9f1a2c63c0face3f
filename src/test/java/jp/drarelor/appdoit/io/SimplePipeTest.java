package jp.drarelor.appdoit.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The pipe behind each console stream, which the console's dispose closes.
 */
public class SimplePipeTest {

    @Test
    public void closeWhileTheReaderIsOnItsWayToTheQueueEndsTheRead() throws Exception {
        final InputStream in = new SimplePipe().getIn();
        final int[] result = {0};
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    result[0] = in.read();
                }
                catch (IOException e) {
                    result[0] = -2;
                }
            }
        });
        reader.setDaemon(true);
        try {
            // Holding the stream's lock stops the reader at its first synchronized step, and close
            // runs in that moment.
            synchronized (in) {
                reader.start();
                while (reader.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(10);
                }
                in.close();
            }
            reader.join(2000);
            assertFalse(reader.isAlive());
            assertEquals(-1, result[0]);
        }
        finally {
            reader.interrupt();
        }
    }
}
