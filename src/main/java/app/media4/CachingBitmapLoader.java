/*
 * Wraps another thumbnail loader so that each bitmap it yields passes through a subclass-defined
 * transform and is kept in a map keyed by Uri. Single loads transform and cache inside the
 * delegate's callback. Batch loads let the delegate run first, then fill the cache by calling
 * decode for each Uri. decode serves hits from the map or decodes synchronously through the
 * delegate, and subclasses can read targetSize, context and the shared cache.
 */
package app.media4;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

// Provides caching of image thumbnails given an original thumbnail loader
abstract class CachingBitmapLoader implements ThumbnailLoader {

    protected final Size targetSize;
    protected final Context context;
    protected final HashMap<Uri, Bitmap> cache = new HashMap<>();
    private final ThumbnailLoader delegate;

    protected CachingBitmapLoader(@NonNull ThumbnailLoader delegate,
                                  @NonNull Size targetSize,
                                  Context context) {
        this.delegate = delegate;
        this.targetSize = targetSize;
        this.context = context;
    }

    /**
     * Runs after the delegate's batch finishes. Each Uri is decoded, which fills the cache, only
     * on success. The callback always receives the error, which is null on success.
     */
    private void notifyBatch(List<Uri> uris, ErrorCallback callback, Throwable error) {
        if (error == null) {
            uris.stream().forEach(this::decode);
        }
        callback.onError(error);
    }

    @Override
    public void load(final Uri uri, final LoadCallback callback) {
        delegate.load(uri, new LoadCallback() {
            @Override
            public void onLoaded(Uri loadedUri, Bitmap in, Throwable error) {
                Bitmap loadedBitmap = null;
                if (error == null) {
                    loadedBitmap = transform(in);
                    cache.put(uri, loadedBitmap);
                }
                if (callback != null) {
                    callback.onLoaded(loadedUri, loadedBitmap, error);
                }
            }
        });
    }

    @Override
    public void loadAll(List<Uri> uris, ExecutorService executor, final ErrorCallback callback) {
        delegate.loadAll(uris, executor, error -> notifyBatch(uris, callback, error));
    }

    @Override
    public Bitmap decode(Uri uri) {
        Bitmap bitmap = cache.get(uri);
        if (bitmap == null) {
            Bitmap in = delegate.decode(uri);
            if (in != null) {
                bitmap = transform(in);
            }
            // A failed decode stores null, which cache.get cannot tell apart from a miss, so the
            // next call asks the delegate again.
            cache.put(uri, bitmap);
        }
        return bitmap;
    }

    protected abstract Bitmap transform(Bitmap in);
}
