/*
 * Renders one photo cell into a width-by-height ARGB bitmap, draws the layout's overlays on top,
 * and reports the bitmap once through a RenderCallback. start prepares the output and either
 * delivers a pre-decoded image or asks the media item for an on-device photo through
 * ArtworkListener and ArtworkResultTask, falling back to the item's artwork URL loaded by
 * ImageManager. Load results are posted to the Handler created in start, then onRenderComplete
 * draws the image or a centered placeholder and finishRender adds the overlays and calls back.
 * running, finished and the cancelled flag read under lock control when start may run again and
 * what the callback receives.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.OperationCanceledException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import java.util.Iterator;
import java.util.List;

import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.media4.RtLog2;
import app.resources.ColorIds;
import app.resources.DrawableIds;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public final class StickeredPhotoRenderer {
    /**
     * Supplies the image transform, overlay scale and cell data used during a render.
     */
    private final PhotoViewState settings;
    private final OverlayCollection layout;
    private final MediaItem item;
    private Context context;
    private int width;
    private int height;
    private int backgroundColor;
    private Canvas outputCanvas;
    private RectF bounds;
    private Paint bitmapPaint;
    private Paint maskPaint;
    private Paint backgroundPaint;
    private DecodedImage placeholderImage;
    private final int placeholderWidth;
    private final int placeholderHeight;
    private DecodedImage image;
    /**
     * Created on the thread that calls start; load results are posted back to it.
     */
    Handler handler;
    private Bitmap outputBitmap;
    private CellState state;
    /**
     * True from start until finishRender; start throws while it is set.
     */
    private boolean running;
    private RenderCallback callback;
    /**
     * Keeps the callback from firing more than once per start.
     */
    private boolean finished;
    /**
     * First failure seen during the render; later failures do not replace it.
     */
    private Throwable error;
    private ImageRequest imageRequest;
    /**
     * Guards cancelled, which isCancelled reads under this lock.
     */
    private Object lock = new Object();
    private boolean preferCache;
    private boolean cancelled;

    /**
     * Draws the source through the transform from MatrixHelper, clipped to the output area; a zero
     * width or height skips drawing.
     */
    private void drawImage(@NonNull DecodedImage source) {
        RectF destination = new RectF(0.0F, 0.0F, (float) this.width, (float) this.height);
        Matrix transform = MatrixHelper.computeMatrix(source, this.settings, this.width, this.height);
        int destinationWidth = (int) destination.width();
        int destinationHeight = (int) destination.height();
        if (destinationWidth != 0 && destinationHeight != 0) {
            this.outputCanvas.save();
            this.outputCanvas.clipRect(destination);
            this.outputCanvas.translate(destination.left, destination.top);
            this.outputCanvas.drawBitmap(source.getBitmap(), transform, this.bitmapPaint);
            this.outputCanvas.restore();
        }
    }

    private void onCellStateChanged() {
    }

    private void onRenderComplete(DecodedImage source, Throwable failure) {
        // Only the first failure is kept, so the error reported is the earliest one.
        if (failure != null && this.error == null) {
            this.error = failure;
        }

        // An image that arrives with a failure is still drawn; the placeholder is used only when
        // no image came back.
        if (source != null) {
            this.drawImage(source);
        } else {
            this.drawPlaceholder();
        }

        this.state = failure != null ? CellState.FAILED : CellState.RENDERED;
        this.onCellStateChanged();
        // After the assignment above the state is never IDLE, so finishRender runs on every
        // completion.
        boolean done = this.state != CellState.IDLE;
        if (done || this.isCancelled()) {
            this.finishRender();
        }

    }

    /**
     * Uses integer halves to center the placeholder. Example: output 300x200 and placeholder
     * 100x50 translate by (100, 75).
     */
    private void drawPlaceholder() {
        if (this.placeholderImage != null) {
            int targetWidth = this.width;
            int targetHeight = this.height;
            if (targetWidth != 0 && targetHeight != 0) {
                // Center the placeholder image on a filled background.
                Matrix transform = new Matrix();
                transform.postTranslate((float) ((targetWidth - this.placeholderWidth) / 2), (float) ((targetHeight - this.placeholderHeight) / 2));
                RectF area = new RectF(0.0F, 0.0F, (float) targetWidth, (float) targetHeight);
                this.outputCanvas.save();
                this.outputCanvas.clipRect(area);
                this.outputCanvas.drawRect(area, this.backgroundPaint);
                this.outputCanvas.drawBitmap(this.placeholderImage.getBitmap(), transform, this.backgroundPaint);
                this.outputCanvas.restore();
            }
        }
    }

    /**
     * Any exception thrown while asking for the on-device photo falls straight back to loading the
     * artwork URL.
     */
    private void requestArtwork(@NonNull MediaItem mediaItem, int targetWidth, int targetHeight) {
        try {
            mediaItem.loadPhotoOnDevice(-1, targetWidth, targetHeight, new ArtworkListener(this, targetWidth, targetHeight, mediaItem));
        } catch (Exception e) {
            this.loadArtwork(mediaItem, targetWidth, targetHeight);
        }

    }

    /**
     * When preferCache is set, a cached image at the target size completes the render at once with
     * no download. Otherwise both paths download the artwork URL with request options chosen by
     * the flag.
     */
    final void loadArtwork(@NonNull MediaItem mediaItem, int targetWidth, int targetHeight) {
        ImageRequestOptions options;
        if (this.preferCache) {
            DecodedImage cached = ImageManager.getInstance().getCachedImage(mediaItem.getArtworkURL(), targetWidth, targetHeight, 3);
            if (cached != null) {
                this.onRenderComplete(cached, (Throwable) null);
                return;
            }

            options = new ImageRequestOptions();
            options.setQuality(5);
        } else {
            options = new ImageRequestOptions();
            options.setQuality(4);
        }

        options.setOrientation(this.preferCache ? 0 : 1);
        options.setSampleSize(1);
        options.setCacheEnabled(false);
        options.setKeepAspect(true);
        this.downloadArtwork(mediaItem.getArtworkURL(), targetWidth, targetHeight, options);
    }

    /**
     * Keeps the pending request in imageRequest. The completion is posted to the handler, where
     * the field is cleared before onRenderComplete runs.
     */
    final void downloadArtwork(URL url, int targetWidth, int targetHeight, ImageRequestOptions options) {
        ImageRequestListener listener = new ImageRequestListener() {
            @Override
            public void imageRequestDidComplete(ImageRequest request, DecodedImage result, Throwable failure) {
                StickeredPhotoRenderer.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        StickeredPhotoRenderer.this.imageRequest = null;
                        StickeredPhotoRenderer.this.onRenderComplete(result, failure);
                    }
                });
            }
        };
        this.imageRequest = ImageManager.getInstance().load(url, targetWidth, targetHeight, 1, options, listener);
    }

    /**
     * Overlays are drawn before the callback, so the delivered bitmap already contains them. A
     * cancelled render reports a null bitmap with OperationCanceledException and drops the output
     * and any stored error. Exceptions from the callback are logged and swallowed, and running is
     * reset so start can be called again.
     */
    final void finishRender() {
        this.drawOverlays();
        if (this.callback != null && !this.finished) {
            try {
                Bitmap result;
                Throwable failure;
                if (this.isCancelled()) {
                    result = null;
                    this.outputBitmap = null;
                    this.error = null;
                    failure = new OperationCanceledException();
                } else {
                    result = this.outputBitmap;
                    failure = this.error;
                }

                this.finished = true;
                this.callback.onRenderFinished(this, result, failure);
            } catch (Exception e) {
                RtLog2.debug("RP-Application", "ignored exception: " + e);
            }
        }

        this.running = false;
    }

    private void startLoad() {
        // A pre-decoded image is delivered from a new background thread, so onRenderComplete and
        // finishRender then run there rather than on the handler thread.
        if (this.image != null) {
            (new Thread(new Runnable() {
                public void run() {
                    StickeredPhotoRenderer.this.onRenderComplete(StickeredPhotoRenderer.this.image, (Throwable) null);
                }
            })).start();
        } else {
            this.requestArtwork(this.item, this.width, this.height);
        }
    }

    /**
     * Creates a fresh renderer for each overlay, fits it to the output bitmap's size and the
     * settings scale, and draws it through its matrix.
     */
    private void drawOverlays() {
        OverlayCollection overlays = this.layout;
        float scale = this.settings.getScale();
        List overlayList = overlays.getOverlays();
        Iterator iterator = overlayList.iterator();

        while (iterator.hasNext()) {
            StickeredPhotoOverlay overlay = (StickeredPhotoOverlay) iterator.next();
            OverlayRenderer renderer = OverlayRenderer.create(this.context, overlay);
            if (renderer != null) {
                renderer.fitContent(this.outputBitmap.getWidth(), this.outputBitmap.getHeight(), scale);
                this.outputCanvas.save();
                this.outputCanvas.concat(renderer.getMatrix());
                renderer.draw(this.outputCanvas);
                this.outputCanvas.restore();
            }
        }

    }

    /**
     * The placeholder is decoded here once and its size cached for drawPlaceholder.
     */
    public StickeredPhotoRenderer(Context context, Bitmap bitmap, PhotoViewState settings, OverlayCollection layout, int width, int height) {
        this.context = context;
        this.image = new DecodedImage(bitmap);
        this.settings = new PhotoViewState(settings);
        this.layout = layout;
        this.item = null;
        this.preferCache = false;
        this.width = width;
        this.height = height;
        Resources resources = context.getResources();
        this.backgroundColor = ResourcesCompat.getColor(resources, ColorIds.photo_placeholder_background, context.getTheme());
        this.placeholderImage = new DecodedImage(BitmapFactory.decodeResource(resources, DrawableIds.photo_placeholder));
        this.placeholderWidth = this.placeholderImage.getWidth();
        this.placeholderHeight = this.placeholderImage.getHeight();
    }

    /**
     * Throws IllegalStateException while a render is running. The Handler binds to the calling
     * thread, which must have a Looper. The source is not read and may be null.
     */
    public void start(@Nullable RenderSource source, @NonNull RenderCallback callback) {
        if (this.running) {
            throw new IllegalStateException();
        } else {
            this.running = true;
            this.callback = callback;
            this.finished = false;
            this.state = CellState.IDLE;
            this.handler = new Handler();
            // A render cancelled before it begins is finished right away, before the output bitmap
            // is created below.
            if (this.isCancelled()) {
                this.finishRender();
            }

            this.outputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            this.outputCanvas = new Canvas(this.outputBitmap);
            // Paint flags 6 and 5 combine the Android constants FILTER_BITMAP or ANTI_ALIAS with
            // DITHER.
            this.bitmapPaint = new Paint(6);
            this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            this.maskPaint = new Paint(5);
            this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            this.bounds = new RectF();
            this.backgroundPaint = new Paint(5);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            this.backgroundPaint.setColor(this.backgroundColor);
            CellData cellData = this.settings.getCellData();
            boolean loading;
            // A cell with neither a media item nor a bitmap completes at once with an empty output
            // bitmap plus overlays.
            if (cellData.mediaItem != null || cellData.bitmap != null) {
                this.startLoad();
                loading = true;
            } else {
                this.state = CellState.RENDERED;
                this.onCellStateChanged();
                loading = false;
            }

            if (!loading) {
                this.finishRender();
            }
        }
    }

    public boolean isCancelled() {
        synchronized (this.lock) {
            return this.cancelled;
        }
    }

    private enum CellState {
        IDLE,
        RENDERED,
        FAILED
    }

    public interface RenderCallback {
        void onRenderFinished(StickeredPhotoRenderer renderer, Bitmap bitmap, Throwable error);
    }

    public interface RenderSource {
    }
}
