/*
 * Process-wide image loader, reference-counted through acquire and release. It owns a memory
 * BitmapCache, a disk ImageCache, three ImageLoaderThread workers and a RequestHandlerThread
 * dispatcher. load picks a worker by queue length and enqueues the request; loadSync wraps load
 * with a listener that blocks on a semaphore until completion. getCachedImage only reads the
 * memory cache, and evict and clearCache only remove from it. The constructor starts every thread,
 * so a live instance exists only between the first acquire and the release that brings the count
 * to zero.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.medialibrary.Story;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.media4.RtLog2;

/**
 * Loads images through a set of worker threads, backed by a memory
 * cache and a persistent cache.
 */
public final class ImageManager
{
    private final static String TAG = "RP-Images";

    /**
     * Written only inside the synchronized static methods. getInstance reads it without locking
     * and returns null while no acquire is outstanding.
     */
    private static ImageManager instance;
    private static int refCount;

    private ImageLoaderThread [] workers;
    private RequestHandlerThread dispatcher;

    private BitmapCache cache;
    private ImageCache persistent;

    private final Context appContext;
    private ImageRequestOptions defaultOptions;

    private ImageManager(@NonNull final Context context)
    {
        super();

        appContext = context;

        cache = new BitmapCache();
        // The limit is max(0.17 x max heap, 4 full-screen ARGB buffers), capped at 0.3 x max heap.
        // Example: with a 256 MB heap and a 1080x1920 screen, four buffers take 33,177,600 bytes
        // and 0.17 x 268,435,456 is about 45.6 MB. The larger value, 45.6 MB, stays under the 80.5
        // MB cap.
        cache.setMaxSize(BitmapCache.computeMaxSize(context, 0.17f, 0.3f, 4.0f));

        persistent = new ImageCache(context);
        // The disk cache is opened before the workers that receive it are created.
        persistent.open();

        defaultOptions = new ImageRequestOptions();

        // Create and start the worker threads that load the local/remote images
        workers = new ImageLoaderThread[3];

        for (int i = 0; i < workers.length; i += 1)
        {
            // Every worker shares the same two caches and is named by its index.
            workers[i] = new ImageLoaderThread(appContext, cache, persistent, Integer.toString(i));

            workers[i].start();
        }

        dispatcher = new RequestHandlerThread();
        dispatcher.start();

        // Dump sizes to log
        String lf = "----------------------";
        int memorySize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int maxFastSize = (cache.getMaxSize() / 1024);
        long maxDiskSize = persistent.getMaxSize() / 1024;
        long actDiskSize = persistent.computeTotalSize() / 1024;

        RtLog2.debug(TAG, lf);
        RtLog2.debug(TAG, String.format("Memory size: %,d KB", memorySize));
        RtLog2.debug(TAG, String.format("RAM max cache size: %,d KB", maxFastSize));
        RtLog2.debug(TAG, String.format("Persistent max cache size: %,d KB", maxDiskSize));
        RtLog2.debug(TAG, String.format("Persistent used cache size: %,d KB  (%.2f%%)", actDiskSize, 100.0 * actDiskSize / maxDiskSize));
        RtLog2.debug(TAG, lf);
    }

    @NonNull
    public static URL getStoryUrl(@NonNull Story story, long time)
    {
        return StoryUrlLoader.buildStoryUrl(story, time);
    }

    static String scaleTypeName(int n)
    {
        String result;

        switch (n)
        {
            case 0:
                result = "fill";
                break;

            case 1:
                result = "aspect-fit";
                break;

            case 2:
                result = "aspect-fill";
                break;

            default:
                result = "unknown";
                break;
        }

        return result;
    }

    /**
     * When the count drops to zero or below, the threads are shut down and the instance is dropped
     * even if shutdown throws. Resetting the count to 0 keeps extra release calls from leaving it
     * negative.
     */
    public static synchronized void release()
    {
        // Manage instance lifecycle through reference counting
        refCount -= 1;

        if (refCount <= 0)
        {
            if (instance != null)
            {
                try
                {
                    instance.shutdown();
                }
                catch (Exception x)
                {
                    // ignored
                }
            }

            refCount = 0;
            instance = null;
        }
    }

    /**
     * Only the call that finds the count at zero creates the instance, and it keeps the
     * application context rather than the one passed in.
     */
    public static synchronized void acquire(@NonNull final Context context)
    {
        if (refCount == 0)
            instance = new ImageManager(context.getApplicationContext());

        refCount += 1;
    }

    public static ImageManager getInstance()
    {
        return instance;
    }

    /**
     * Stops the workers and asks the dispatcher to quit; neither cache is closed here.
     */
    private void shutdown()
    {
        RtLog2.debug(TAG, "onClose()");

        for (int i = 0; i < workers.length; i += 1)
            workers[i].stopThread();

        dispatcher.requestQuit();
    }

    /**
     * Reads the Exif data of an image.
     *
     * @param   context the Context used to open content URLs
     * @param   url the image URL
     * @return  the Exif data of the image.
     */
    public ExifInterface readExifInfo(Context context, URL url) throws IOException
    {
        ExifInterface exif;

        // Content URLs are read through the ContentResolver, non-local URLs from the disk cache
        // keyed by their spec, and local ones from their file path.
        if ("content".equals(url.getScheme()))
        {
            // NOTE: use java try-with-resources to close stream on all exit paths
            try (InputStream stream = context.getContentResolver().openInputStream(Uri.parse(url.getSpec())))
            {
                exif = new ExifInterface(stream);
            }
        }
        else if(!url.isLocal())
        {
            String key = url.getSpec();

            exif = persistent.readExif(key);
        }
        else
        {
            exif = new ExifInterface(url.getPath());
        }

        return  exif;
    }

    public DecodedImage getCachedImage(URL url, int desiredWidth, int desiredHeight, int requestMode)
    {
        // Accepts modes 0 to 3, one more than load allows, because mode 3 asks the memory cache
        // for the closest-sized bitmap. Nothing is loaded; a miss returns null.
        if (requestMode < 0 || requestMode > 3)
            throw new IllegalArgumentException();

        if(url == null)
        {
            return null;
        }

        return cache.get(url.getSpec(), desiredWidth, desiredHeight, requestMode);
    }

    public DecodedImage loadSync(URL url, int imageWidth, int imageHeight, int scaleType, ImageRequestOptions options) throws IOException
    {
        if (url == null)
            throw null;
        else if (scaleType < 0 || scaleType > 2)
            throw new IllegalArgumentException();

        SyncResultListener listener = new SyncResultListener();

        load(url, imageWidth, imageHeight, scaleType, options, listener);

        // Blocks until imageRequestDidComplete releases the semaphore. An interrupt while waiting
        // is reported as an IOException wrapping the InterruptedException.
        listener.await();

        if (listener.error != null)
        {
            if (listener.error instanceof IOException)
                throw (IOException) listener.error;

            throw new IOException(listener.error);
        }

        return listener.result;
    }

    public ImageRequest load(URL url, int imageWidth, int imageHeight, int scaleType, ImageRequestOptions options, ImageRequestListener listener)
    {
        if (listener == null || url == null)
            throw null;
        else if (scaleType < 0 || scaleType > 2)
            throw new IllegalArgumentException();

        // Picks the shortest queue among workers 1 and up, keeping the lower index on ties.
        // Example: with queues [5, 2, 0], worker 2 is chosen; with [5, 2, 3], worker 1 is chosen.
        ImageLoaderThread worker = workers[1];
        int load = worker.queueSize();

        for (int i = 1; i < workers.length; i += 1)
        {
            int workerLoad = workers[i].queueSize();

            if (workerLoad < load)
            {
                load = workerLoad;
                worker = workers[i];
            }
        }

        if (url.isLocal())
        {
            // Local files go to the first thread when the other workers are busy
            if (load != 0)
                worker = workers[0];
        }

        ImageRequestOptions resolvedOptions = options != null ? options : defaultOptions;

        return worker.enqueue(url, imageWidth, imageHeight, scaleType, resolvedOptions, listener);
    }

    public URL getThumbnailUrl(long assetId, int kind) throws IOException
    {
        return MediaStoreImageDecoder.buildAssetUrl(assetId, kind);
    }

    public URL getResizedUrl(String url, int width, int height, int trimMode) throws IOException
    {
        return MediaStoreImageDecoder.buildFileUrl(url, width, height, trimMode);
    }

    public URL getPreviewUrl(String filePath, long offset, int size)
    {
        return VideoFrameLoader.buildVideoUrl(filePath, offset, size);
    }

    public void submit(@NonNull ImageRequest imageRequest)
    {
        // Goes to the single dispatcher thread, not to one of the workers.
        dispatcher.enqueue(imageRequest);
    }

    public void evict(URL url)
    {
        // Removes every memory-cache size variant for the URL spec; the disk cache is left alone.
        cache.removeAll(url.getSpec());
    }

    public void clearCache()
    {
        cache.clear();
    }

    // ================================================================================================================
    // NESTED CLASSES
    // ================================================================================================================

    private class SyncResultListener implements ImageRequestListener
    {
        public DecodedImage result;
        public Throwable error;

        private Semaphore done;

        public SyncResultListener()
        {
            super();

            // Zero permits, so await blocks until the one release from the callback.
            done = new Semaphore(0);
        }

        public void await()
        {
            try
            {
                done.acquire();
            }
            catch (InterruptedException x)
            {
                error = x;
            }
        }

        // ImageRequestListener implementation
        //
        @Override
        public void imageRequestDidComplete(ImageRequest request, DecodedImage response, Throwable error)
        {
            // Both fields are written before release, so the semaphore's release and acquire make
            // them visible to the thread returning from await.
            result = response;
            this.error = error;

            done.release();
        }
    }
}
