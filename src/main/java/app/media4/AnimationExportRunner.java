/*
 * Encodes an animation configuration into a video file on a background executor and reports the
 * outcome to an optional listener. submitExport queues a task that calls exportVideo. exportVideo
 * builds the video frames and encodes them using the shared thumbnail loader and content resolver.
 * It returns any failure as a Throwable instead of throwing it.
 */
package app.media4;

import android.content.ContentResolver;
import android.os.SystemClock;

import com.altarel.IMP.animation.AnimationExportType;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs animation video exports on an executor.
 */
public class AnimationExportRunner implements FileTaskRunner {
    private final ContentResolver resolver;
    private final ExecutorService executor;
    private final ThumbnailLoader loader;

    public AnimationExportRunner(ThumbnailLoader thumbnailLoader, ContentResolver contentResolver,
                                 ExecutorService executorService) {
        loader = thumbnailLoader;
        resolver = contentResolver;
        executor = executorService;
    }

    /**
     * Returns null on success. If the worker thread is already interrupted, it returns a new
     * InterruptedException without encoding. If encoding fails, it returns the caught exception
     * after logging it.
     */
    private Throwable exportVideo(File file, AnimationConfig config, FileErrorListener listener) {
        if (Thread.currentThread().isInterrupted()) {
            return new InterruptedException();
        }

        try {
            String fileName = file.toString();
            long currentTime = SystemClock.elapsedRealtime();
            new ImageVideoEncoder(loader, config.getSize())
                    .encodeToFile(fileName, config.buildFrames(AnimationExportType.VIDEO), resolver,
                            config.getFrameDuration());
            RtLog2.debug("Animation-export", "Animation encoding finished in: "
                    + (SystemClock.elapsedRealtime() - currentTime) + "ms");
        } catch (Exception ex) {
            RtLog2.error("Animation-export", "Cannot save video " + ex);
            return ex;
        }

        return null;
    }

    @Override
    public Future<?> submitExport(AnimationConfig config, final File file,
                                        final FileErrorListener listener) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                // err is null when the export succeeded, so the listener is called on both
                // outcomes and must check it.
                Throwable err = exportVideo(file, config, listener);
                if (listener != null) {
                    listener.onFileError(file, err);
                }
            }
        });
    }

}
