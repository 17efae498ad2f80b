/*
 * Loads thumbnails for URIs at one fixed size through the ImageManager singleton, and keeps each
 * decoded bitmap in an in-memory map keyed by Uri. load answers from the map or starts an
 * asynchronous request whose listener stores the result and then calls back. loadAll submits one
 * batch job to an executor the caller supplies, and decode loads on the calling thread. All paths
 * build their requests from the same option settings and size, and reach the map only through two
 * accessors that lock on the instance.
 */
package app.media4;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BitmapLoader implements ThumbnailLoader {
    /**
     * Entries are only added or replaced, and nothing in this class removes them.
     */
    private final HashMap<Uri, Bitmap> cache = new HashMap<>();
    private final Size size;

    public BitmapLoader(Size size) {
        this.size = size;
    }

    @Override
    public void load(Uri uri, ThumbnailLoader.LoadCallback callback) {
        Bitmap cached = getCachedBitmap(uri);
        // A recycled bitmap can no longer be drawn, so it counts as a miss and is loaded again; a
        // successful reload replaces the map entry.
        if (cached != null && !cached.isRecycled()) {
            callback.onLoaded(uri, cached, null);
        } else {
            loadBitmapAsync(uri, size, callback);
        }
    }

    @Override
    public void loadAll(List<Uri> uris, ExecutorService executor, ErrorCallback callback) {
        // Only URIs with no map entry are fetched. The URL in the list and the URL used as a map
        // key are separate instances, so fileMap.get in the batch relies on URL equality to find
        // the original Uri.
        List<URL> urls = new ArrayList<>(uris.size());
        HashMap<URL, Uri> urlToUri = new HashMap<>(urls.size());
        for (Uri uri : uris) {
            Bitmap cached = getCachedBitmap(uri);
            if (cached == null) {
                urls.add(new URL(uri.toString()));
                urlToUri.put(new URL(uri.toString()), uri);
            }
        }
        // Returns right after submitting, and the whole batch, including its callback, runs on an
        // executor thread.
        executor.submit(
                () -> loadBitmapsBatch(urls, urlToUri, callback)
        );
    }

    /**
     * Loads on the calling thread only when the map has no bitmap. A failed load returns null and
     * that null is stored too; getCachedBitmap still returns null for it, so the next call tries
     * again.
     */
    @Override
    public Bitmap decode(Uri uri) {
        Bitmap cached = getCachedBitmap(uri);
        if (cached == null) {
            cached = loadBitmapSync(uri, size);
            cacheBitmap(uri, cached);
        }

        return cached;
    }

    /**
     * Loads the URLs one by one on the current thread and stores each non-null result under its
     * Uri. The first IOException stops the loop, so later URLs stay unloaded, while bitmaps
     * already stored stay in the map.
     */
    private void loadBitmapsBatch(List<URL> urls, HashMap<URL, Uri> fileMap, ErrorCallback callback) {
        ImageRequestOptions options = createRequestOptions();

        IOException ioException = null;
        for (URL url : urls) {
            DecodedImage result = null;
            try {
                result = ImageManager.getInstance()
                        .loadSync(url, size.getWidth(), size.getHeight(), 1, options);
            } catch (IOException e) {
                ioException = e;
                break;
            }
            if (result != null) {
                Bitmap bitmap = result.getBitmap();
                cacheBitmap(fileMap.get(url), bitmap);
            }
        }

        // Called once per batch, with the IOException that stopped the loop, or with null when no
        // load threw one.
        callback.onError(ioException);
    }

    private Bitmap getCachedBitmap(Uri uri) {
        // Both map accessors lock on this because the map is reached from the batch executor, the
        // async listener and direct callers of load and decode.
        synchronized (this) {
            return (cache.get(uri));
        }
    }

    private void cacheBitmap(Uri uri, Bitmap bitmap) {
        synchronized (this) {
            cache.put(uri, bitmap);

        }
    }

    /**
     * Returns null instead of throwing when loading fails with IOException or
     * IllegalArgumentException, after logging the failure.
     */
    private Bitmap loadBitmapSync(Uri uri, Size size) {
        try {
            RtLog2.verbose("Animation", "Loading bitmap synchronously: " + uri);
            ImageRequestOptions options = createRequestOptions();

            DecodedImage result = ImageManager.getInstance()
                    .loadSync(new URL(uri.toString()), size.getWidth(), size.getHeight(), 1, options);

            return result.getBitmap();
        } catch (IOException | IllegalArgumentException e) {
            RtLog2.error("Animation", "Loading bitmap " + uri + " failed with error:" + e);
            return null;
        }
    }

    /**
     * Each call returns a new options object with the same settings, used by the batch,
     * synchronous and asynchronous paths alike.
     */
    private ImageRequestOptions createRequestOptions() {
        ImageRequestOptions options = new ImageRequestOptions();
        options.setSampleSize(2);
        options.setOrientation(0);
        options.setQuality(5);
        options.setCacheEnabled(true);
        options.setKeepAspect(false);
        options.setUpscale(true);
        return options;
    }

    /**
     * Returns at once, and the result arrives through the listener. Because the listener stores
     * the bitmap before calling back, a later load for the same Uri finds it in the map.
     */
    private void loadBitmapAsync(Uri uri, Size size, ThumbnailLoader.LoadCallback callback) {

        RtLog2.verbose("Animation", "Loading bitmap asynchronously: " + uri);
        ImageRequestOptions options = createRequestOptions();
        ImageRequestListener listener = new ImageRequestListener() {
            @Override
            public void imageRequestDidComplete(ImageRequest request, DecodedImage result,
                                                Throwable error) {
                Bitmap bitmap = null;
                // On error the callback still runs, with a null bitmap and the error, and nothing
                // is cached.
                if (error == null) {
                    bitmap = result.getBitmap();
                    cacheBitmap(uri, bitmap);
                }

                callback.onLoaded(uri, bitmap, error);
            }
        };

        ImageManager.getInstance().load(
                new URL(uri.toString()),
                size.getWidth(),
                size.getHeight(),
                1,
                options,
                listener
        );
    }
}
