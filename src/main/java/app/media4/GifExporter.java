/*
 * Writes an animation to a GIF file as a task on the injected executor. The task decodes each
 * frame to build one colour histogram, quantizes it to a 256-colour palette and uses a
 * PaletteCache built on that quantizer to prepare each frame in parallel on its own thread pool.
 * It then writes the frames to the encoder in their original order. The listener receives the
 * result as a Throwable, which is null on success.
 */
package app.media4;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.MedianCutQuantizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GifExporter implements FileTaskRunner {
    private final ThumbnailLoader imageLoader;
    /**
     * Runs whole export tasks; the per-frame pool inside exportAnimation is a separate pool
     * created for each export.
     */
    private final ExecutorService executor;

    public GifExporter(ThumbnailLoader imageLoader, ExecutorService executor) {
        this.imageLoader = imageLoader;
        this.executor = executor;
    }

    private Throwable exportAnimation(final AnimationConfig config, final File fileOut) {

        RtLog2.verbose("Animation-export", "Start exporting animation to GIF");
        long tsStart = SystemClock.elapsedRealtime();

        // The order of this list is the order in which frames are written to the GIF.
        List<Uri> frames = config.buildFrames(AnimationExportType.GIF);
        final GifEncoder encoder = new GifEncoder();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(fileOut);
            encoder.start(fOut);

            encoder.setRepeat(0);
            encoder.setFrameRate(config.getFrameDuration());

            // One histogram across all frames gives every frame the same palette.
            IntHistogram h = buildPalette(frames);

            // 256 is the largest colour table a GIF can hold.
            MedianCutQuantizer quantizer = new MedianCutQuantizer(h, 256);

            final PaletteCache paletteCache = new PaletteCache(imageLoader, quantizer);

            // Create new ThreadPoolExecutor for parallel processing
            int processors = Runtime.getRuntime().availableProcessors();
            // One thread per core, for example 8 threads on 8 cores. The queue is unbounded, so
            // every frame task is accepted at once.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    processors,
                    processors,
                    1,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>()
            );

            // 20 is only the initial capacity; the list grows for longer animations.
            ArrayList<Future<CipherParams>> list = new ArrayList<>(20);

            for (final Uri uri : frames) {
                Future<CipherParams> future = executor.submit(new Callable<CipherParams>() {
                    @Override
                    public CipherParams call() throws Exception {
                        return paletteCache.getPalette(uri);
                    }
                });
                list.add(future);
            }

            // All tasks are queued; let the pool threads end once they are done
            executor.shutdown();

            RuntimeException re = null;
            // Futures are read in submission order, so frames are written in sequence even when
            // the workers finish out of order; get() blocks until each one is ready.
            for (Future<CipherParams> future : list) {
                CipherParams palette = future.get(); // will wait for the result.
                boolean ok = encoder.addFrame(palette);

                // An encoder failure stops further frames but does not throw. The encoder is still
                // finished and the error is returned to the listener.
                if (!ok) {
                    re = new RuntimeException("Error writing gif");
                    break;
                }
            }

            encoder.finish();
            fOut.close();

            RtLog2.debug("Animation-export", "Animation exported to GIF in " + (SystemClock.elapsedRealtime() - tsStart));
            return re;

        } catch (IOException e) {
            RtLog2.errorWithCause("Animation-export", "Cannot save GIF", e);
            return e;
        } catch (ExecutionException | InterruptedException e) {
            RtLog2.errorWithCause("Animation-export", "Error saving GIF", e);
            return e;
        } finally {
            // Closes the stream on the exception paths too; after a successful run it was already
            // closed above, and closing a FileOutputStream again has no effect.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * Decodes each frame, counts its pixels and merges the counts into one running histogram; the
     * merged result is passed through filterCountAbove with 5.
     */
    private IntHistogram buildPalette(List<Uri> frames) {
        IntHistogram h = null;

        for (Uri frame : frames) {
            Bitmap bmp = imageLoader.decode(frame);
            IntHistogram frameHistogram = new IntHistogram(extractPixels(bmp));

            if (h == null) {
                h = frameHistogram;
            } else {
                h = IntHistogram.merge(h, frameHistogram);
            }

        }

        return h.filterCountAbove(5);
    }

    private static int[] extractPixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Holds one packed ARGB int per pixel with a row stride of w, for example 307,200 ints for
        // 640x480.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    @Override
    public Future<?> submitExport(final AnimationConfig config, final File fileOut, final FileErrorListener listener) {
        // The listener is called after every export, including successful ones, with a null
        // Throwable in that case.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                Throwable e = exportAnimation(config, fileOut);
                if (listener != null) {
                    listener.onFileError(fileOut, e);
                }
            }
        });
    }
}
