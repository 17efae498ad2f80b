/*
 * Contract for submitting an export of an AnimationConfig to a file, returning its Future.
 */
package app.media4;

import java.io.File;
import java.util.concurrent.Future;

public interface FileTaskRunner {
    public Future<?> submitExport(AnimationConfig config, File file, FileErrorListener listener);
}
