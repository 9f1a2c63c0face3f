package jp.drarelor.appdoit.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers for finally blocks.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the stream quietly: a null stream is ignored and an IOException is swallowed.
     */
    public static void close(Closeable stream) {
        if(stream == null) {
            return ;
        }
        try {
            stream.close() ;
        }
        catch (IOException e) {
            // Nothing more can be done while cleaning up.
        }
    }

}
