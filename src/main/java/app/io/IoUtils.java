package app.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams and Okio sources in finally blocks, where a failure to close must not hide the
 * outcome of the write.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that cannot be closed
        }
    }
}
