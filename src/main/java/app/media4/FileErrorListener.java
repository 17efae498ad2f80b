/*
 * Single-method listener receiving a file together with a throwable for it.
 */
package app.media4;

import java.io.File;

public interface FileErrorListener {
    void onFileError(final File file, final Throwable error);
}
