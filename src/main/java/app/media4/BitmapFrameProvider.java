/*
 * Adds stickers to the frames of another loader: decode copies each source frame and draws the
 * overlay over it. load reports the result or a runtime failure through the callback, and loadAll
 * only passes the request on to the source.
 */
package app.media4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Size;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Frames of another loader with an overlay (the stickers) drawn over each, stretched to the
 * frame.
 */
class BitmapFrameProvider implements ThumbnailLoader {

    private final ThumbnailLoader source;
    private final Bitmap overlay;

    // The frames already have the animation size; the context is not needed for drawing.
    BitmapFrameProvider(ThumbnailLoader source, Size size, Context context, Bitmap overlay) {
        this.source = source;
        this.overlay = overlay;
    }

    @Override
    public Bitmap decode(Uri uri) {
        Bitmap frame = source.decode(uri);
        if (frame == null) {
            return null;
        }
        // Draws on a mutable copy, so the source's bitmap, which may be cached or immutable, stays
        // without the overlay.
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        // A null source rect draws the whole overlay, and the target rect stretches it to the
        // frame's size.
        new Canvas(result).drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public void load(Uri uri, LoadCallback callback) {
        Bitmap frame = null;
        Throwable error = null;
        try {
            frame = decode(uri);
        } catch (RuntimeException e) {
            error = e;
        }
        callback.onLoaded(uri, frame, error);
    }

    @Override
    public void loadAll(List<Uri> uris, ExecutorService executor, ErrorCallback callback) {
        // The source does the preloading, so the frames it prepares here carry no overlay; it is
        // drawn later, in decode.
        source.loadAll(uris, executor, callback);
    }
}
