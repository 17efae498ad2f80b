/*
 * Builds the preview frames of an animation by wrapping another loader. decode takes a photo from
 * the preloader, shrinks it to fit the animation size, applies the current filter unless it is
 * ORIGINAL, and caches the result by uri. setFilter and decode share the cache and the filter
 * under the object's lock, so a frame is kept only if the filter did not change while it was being
 * made.
 */
package app.media4;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import com.altarel.IMP.photoeditor.filters.FilterEngine;
import com.altarel.IMP.realtimes.RealTimesFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Animation frames as the preview shows them: each photo from the preloader, fitted into the
 * animation size and passed through the chosen story filter. Filtered frames are kept until the
 * filter changes.
 */
class AnimationPreviewLoader implements ThumbnailLoader {

    private final ThumbnailLoader preloader;
    private final Size size;
    private final Context context;
    /**
     * Frames made with the current filter, by uri; emptied whenever setFilter receives a different
     * filter.
     */
    private final Map<Uri, Bitmap> frames = new HashMap<>();
    private RealTimesFilter filter;

    AnimationPreviewLoader(ThumbnailLoader preloader, Size size, RealTimesFilter filter, Context context) {
        this.preloader = preloader;
        this.size = size;
        this.filter = filter;
        this.context = context;
    }

    /**
     * Compares by identity, so setting the same filter again keeps the cached frames.
     */
    synchronized void setFilter(RealTimesFilter filter) {
        if (this.filter != filter) {
            this.filter = filter;
            frames.clear();
        }
    }

    @Override
    public Bitmap decode(Uri uri) {
        RealTimesFilter current;
        synchronized (this) {
            Bitmap cached = frames.get(uri);
            if (cached != null) {
                return cached;
            }
            // The filter is read under the lock, but decoding and filtering run outside it so
            // other threads are not held up.
            current = filter;
        }
        Bitmap photo = preloader.decode(uri);
        if (photo == null) {
            return null;
        }
        // Shrinks only, never enlarges: a 4000x3000 photo in a 1280x720 size gives min(0.32,
        // 0.225) = 0.225, so 900x675.
        float scale = Math.min(1f, Math.min((float) size.getWidth() / photo.getWidth(), (float) size.getHeight() / photo.getHeight()));
        Bitmap fitted = scale < 1f ? Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
                Math.max(1, Math.round(photo.getHeight() * scale)), true) : photo;
        Bitmap frame = current == null || current == RealTimesFilter.ORIGINAL ? fitted : FilterEngine.applyFilter(fitted, current, context);
        synchronized (this) {
            // If setFilter ran meanwhile, this frame used the old filter and is returned without
            // being cached.
            if (current == filter) {
                frames.put(uri, frame);
            }
        }
        return frame;
    }

    @Override
    public void load(Uri uri, LoadCallback callback) {
        Bitmap frame = null;
        Throwable error = null;
        // A frame of null with no error is passed on when the preloader has no photo.
        try {
            frame = decode(uri);
        } catch (RuntimeException e) {
            error = e;
        }
        callback.onLoaded(uri, frame, error);
    }

    /** Decodes every frame on the executor; the callback runs once, with the first failure or null. */
    @Override
    public void loadAll(List<Uri> uris, ExecutorService executor, ErrorCallback callback) {
        executor.submit(() -> {
            Throwable error = null;
            for (Uri uri : uris) {
                try {
                    if (decode(uri) == null) {
                        // A photo the preloader cannot give counts as a failure and stops the
                        // loop.
                        error = new java.io.IOException("Cannot load " + uri);
                        break;
                    }
                } catch (RuntimeException e) {
                    error = e;
                    break;
                }
            }
            callback.onError(error);
        });
    }
}
