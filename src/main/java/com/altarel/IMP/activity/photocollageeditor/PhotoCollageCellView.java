package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.URL;

import app.media4.DeviceManager;
import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.resources.ColorIds;
import app.resources.DrawableIds;

/**
 * Displays one collage cell: a photo scaled to fill the content area, panned and zoomed within it,
 * with optional rounded corners, a drop-target overlay and an edit button. Zoom and pivot are kept
 * in the cell so they survive view resizes.
 */
public final class PhotoCollageCellView extends View
        implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, ImageRequestListener
{
    /**
     * NORMAL draws the image, EMPTY always draws the placeholder even when an image is loaded, and
     * DROP_TARGET draws the image with a dashed, darkened overlay.
     */
    public enum DrawMode
    {
        NORMAL,
        EMPTY,
        DROP_TARGET
    }

    /**
     * onCropStarted fires when a smart crop task starts. onCropFinished only fires from
     * applyCropRect, so a crop that fails or is cancelled never reports finished.
     */
    public interface SmartCropListener
    {
        void onCropStarted();

        void onCropFinished();
    }

    // Paints
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private ValueAnimator zoomAnimator;

    private float pivotX;
    private float pivotY;

    // Image and matrix
    private PhotoCollageCell cell;

    private float panX;
    private float panY;

    private URL artworkUrl;

    private
    @Nullable
    DecodedImage image;

    private boolean loadFailed;

    private boolean needsLoad;

    ImageRequest imageRequest;

    private Matrix imageMatrix = new Matrix();

    /**
     * True means imageMatrix is current. invalidateMatrix sets it to false and updateMatrix
     * rebuilds the matrix only while it is false.
     */
    private boolean matrixDirty = true;


    // Initial scale and matrix
    private Matrix baseMatrix = new Matrix();

    private float scaledBaseWidth = 0.0f;
    private float scaledBaseHeight = 0.0f;

    private float fitZoom = 1.0f;
    /**
     * True means baseMatrix, scaledBase* and fitZoom are current. invalidateScale sets it to false
     * to force a recompute.
     */
    private boolean scaleDirty = true;
    /**
     * Kept within [1, 4] by applyCell and setZoomAt.
     */
    private float zoom = 1.0f;

    // Borders and masks
    private DrawMode drawMode;
    private Paint borderPaint;
    private int dropTargetFillColor;
    private int dropTargetStrokeColor;

    private Bitmap roundedMask;
    private float cornerRadius;
    private Paint maskPaint;
    private Matrix maskMatrix;

    private boolean showEditButton;

    // Bitmap to draw if placeholder
    private final Paint placeholderPaint;
    private DecodedImage placeholderImage;
    private Matrix placeholderMatrix;

    // Smart crop
    private boolean smartCropPending;
    private
    @Nullable
    RectF cropRect;
    private AsyncTask<Void, Void, Rect> cropTask;
    /**
     * Set when a smart crop starts. setPan clears it, so a crop result that arrives after the user
     * has panned leaves the pan alone.
     */
    private boolean cropAnchored;
    @Nullable
    private SmartCropListener smartCropListener;

    /**
     * Set by ArtworkResultRunnable before loading the device photo, and cleared by
     * loadImageDirect. A failed request therefore retries the direct artwork at most once.
     */
    boolean useFallback;

    @SuppressWarnings("UnusedDeclaration")
    public PhotoCollageCellView(Context context)
    {
        this(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public PhotoCollageCellView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public PhotoCollageCellView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Resources res = getResources();

        // Border paint for when moving photos around
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2f,
                res.getDisplayMetrics());
        final float gap = strokeWidth * 1.2f;

        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{gap, gap}, 0));

        // Half-transparent black, dimming the photo under the drop target.
        dropTargetFillColor = Color.argb(127, 0, 0, 0);
        dropTargetStrokeColor = ResourcesCompat.getColor(res, ColorIds.dropTargetBorder, context.getTheme());

        // Placeholder image properties
        placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        placeholderPaint.setStyle(Paint.Style.FILL);
        placeholderPaint.setColor(ResourcesCompat.getColor(res, ColorIds.cellPlaceholder, context.getTheme()));

        placeholderImage = new DecodedImage(BitmapFactory.decodeResource(res, DrawableIds.cellPlaceholder));

        placeholderMatrix = new Matrix();

        // Mask properties
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // DST_IN keeps the already-drawn photo only where the mask is opaque, so the mask must be
        // drawn after the bitmap.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskMatrix = new Matrix();

        // Turn off all caching for better drawing to UI thread.
        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        // A hardware layer gives the DST_IN mask a layer of the view's own to composite against.
        setLayerType(View.LAYER_TYPE_HARDWARE, borderPaint);

    }

    private boolean isImageMissing()
    {
        return image == null || image.getBitmap() == null || image.getBitmap().isRecycled();
    }

    private void invalidateScale()
    {
        scaleDirty = false;
    }

    private void invalidateMatrix()
    {
        matrixDirty = false;
    }

    private void loadArtwork()
    {
        // Early exit if there is an outstanding request, or bitmap valid and current
        if (imageRequest != null || (!isImageMissing() && !needsLoad))
            return;

        PhotoCollageCell clockCell = cell;
        MediaItem item = (clockCell != null) ? clockCell.item : null;

        // Cleared before the item check, so a cell without an item does not retry on every draw.
        needsLoad = false;

        if (item == null)
            return;

        int cw = getContentWidth();
        int ch = getContentHeight();

        // Use a cached thumbnail if no image is set yet
        if (image == null) {
            ImageManager imgMgr = ImageManager.getInstance();
            // A cached thumbnail, at most 512 px per side, is shown at once while the full-size
            // load runs.
            DecodedImage thumbImage = imgMgr.getCachedImage(item.getArtworkURL(), Math.min(cw, 512), Math.min(ch, 512),
                    3);
            if (thumbImage != null)
                setImage(item.getArtworkURL(), thumbImage);
        }

        // Don't retry after a failed load
        if (loadFailed)
            return;

        // Load the new artwork
        if (Math.max(cw, ch) > 512)
            loadArtworkItem(item, cw, ch);
        else
            loadImageDirect(item, cw, ch);

    }

    private void updateScale()
    {
        // Runs only while the cache is stale (scaleDirty false).
        if (!scaleDirty) {
            // Retrieve the 'base' matrix which defines the scale and translation the image must have to center and fill
            // the content area.
            scaledBaseWidth = scaledBaseHeight = 0.0f;

            if (image != null) {
                int cw = getContentWidth();
                int ch = getContentHeight();

                baseMatrix = image.getScaledMatrix(cw, ch, 2);

                // We need to extract the resulting scaled dimensions of the image after the base matrix is
                // applied.
                RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
                baseMatrix.mapRect(bounds);

                scaledBaseWidth = bounds.width();
                scaledBaseHeight = bounds.height();

                // The zoom at which the image covers the content on both axes. For a 400x300
                // content area and a 400x200 base size, fitZoom = max(1, 1.5) = 1.5.
                fitZoom = Math.max((float) cw / scaledBaseWidth, (float) ch / scaledBaseHeight);
            }

            scaleDirty = true;
        }
    }

    private void updateMatrix()
    {
        if (!matrixDirty) {
            updateScale();

            imageMatrix.reset();
            placeholderMatrix.reset();

            if (image != null) {
                int cw = getContentWidth();
                int ch = getContentHeight();

                // The final image matrix will be the matrix that keeps the aspect ratio and fills the area, with the
                // pan translation added and the zoom set.
                imageMatrix = new Matrix(baseMatrix);
                imageMatrix.postScale(zoom, zoom);

                float scaledWidth = scaledBaseWidth * zoom;
                float scaledHeight = scaledBaseHeight * zoom;

                // Center dimension that is smaller
                float translateX = (scaledWidth <= cw) ? (((float) cw - scaledWidth) / 2.0f) :
                        -panX;
                float translateY = (scaledHeight <= ch) ? (((float) ch - scaledHeight) / 2.0f) :
                        -panY;

                imageMatrix.postTranslate(translateX, translateY);

                // Start the smart crop if one was requested
                if (smartCropPending)
                    startSmartCrop(cw, ch);
            }
            else if (placeholderImage != null) {

                // Center the placeholder image in the content area
                int cw = getContentWidth();
                int ch = getContentHeight();

                int bw = placeholderImage.getWidth();
                int bh = placeholderImage.getHeight();

                // Integer division, so an odd size difference rounds toward zero.
                float translateX = (cw - bw) / 2;
                float translateY = (ch - bh) / 2;

                placeholderMatrix.postTranslate(translateX, translateY);
            }

            matrixDirty = true;
        }
    }

    /**
     * Restores the cell's zoom and normalized pivot after a load, a cell change or an image
     * change. The zoom is applied first so that clamping the pan uses the new scaled size.
     */
    private void applyCell()
    {
        // The cell stores the zoom and the normalized pivot. This applies them to the view (e.g. after load or
        // modification).
        float targetZoom = (cell != null) ? Math.min(4.0f, Math.max(1.0f, cell.scale)) : 1.0f;
        float scaleFactor = getContentWidth() / 2;
        float scaleFactorY = getContentHeight() / 2;
        float origScale = (cell != null) ? (cell.scale / zoom) : 1.0f;

        float origPivotX = panX + scaleFactor;
        float origPivotY = panY + scaleFactorY;

        // Apply zoom first (without showing)
        zoom = targetZoom;
        invalidateMatrix();
        updateMatrix();

        // Re-normalize pan
        panX = clampPanX(panX + (origPivotX * origScale - origPivotX));
        panY = clampPanY(panY + (origScale * origPivotY - origPivotY));

        // Next, apply the pivot stored in the cell
        invalidateMatrix();
        updateMatrix();

        float xPivot = (cell != null) ? cell.pivotX : 0.0f;
        float yPivot = (cell != null) ? cell.pivotY : 0.0f;

        // The pivot is the normalized content centre. With pivot 0.5, a scaled width of 1000 and
        // cw 400, the pan is 500 - 200 = 300.
        float tx = xPivot * getScaledImageWidth() - getContentWidth() / 2;
        float ty = yPivot * getScaledImageHeight() - getContentHeight() / 2;

        tx = clampPanX(tx);
        ty = clampPanY(ty);

        panX = tx;
        panY = ty;

        invalidateMatrix();
    }

    /**
     * Keeps the visible window inside the scaled image. With a scaled width of 1000 and cw 400,
     * the pan ends up in [0, 600].
     */
    private float clampPanX(float tx)
    {
        if (tx < 0)
            tx = 0;
        if (tx + getContentWidth() > getScaledImageWidth())
            tx = getScaledImageWidth() - getContentWidth();

        return tx;
    }

    /**
     * Uses the owning device's local stream host when one exists, otherwise returns masterUrl
     * unchanged.
     */
    private static URL toLocalUrl(URL masterUrl)
    {
        Device masterDev = DeviceManager.getInstance().findDeviceByUrl(masterUrl);
        if (masterDev != null) {
            URL localUrl = masterDev.createStream(masterUrl, 0, 0, true).getUrl();

            // Resolve to local
            if (localUrl != null)
                return localUrl;
        }

        return masterUrl;
    }

    private float clampPanY(float ty)
    {
        if (ty < 0)
            ty = 0;
        if (ty + getContentHeight() > getScaledImageHeight())
            ty = getScaledImageHeight() - getContentHeight();

        return ty;
    }

    private float toNormalizedX(float panX, float zoom)
    {
        // Converts the pan position to a value relative to the scaled image width, so it does not depend on the
        // view size.

        updateScale();

        float imageWidth = scaledBaseWidth * zoom;
        // Maps the pan to the fraction of the scaled width at the content centre. For panX 300, cw
        // 400 and a width of 1000, this gives 0.5. A zero width gives 0.
        float ax = (imageWidth > 0.0f) ? ((panX + getContentWidth() / 2) / imageWidth) : 0.0f;

        return ax;
    }

    private float toNormalizedY(float panY, float zoom)
    {
        // See above for x

        updateScale();

        float imageHeight = scaledBaseHeight * zoom;
        float ay = (imageHeight > 0.0f) ? ((panY + getContentHeight() / 2) / imageHeight) : 0.0f;

        return ay;
    }

    private float getScaledImageWidth()
    {
        // Retrieve the current scaled width
        updateScale();
        return scaledBaseWidth * zoom;
    }

    private float getScaledImageHeight()
    {
        // Retrieve the current scaled height
        updateScale();
        return scaledBaseHeight * zoom;
    }

    private int getContentWidth()
    {
        // Never negative, even when the padding exceeds the view size.
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    private int getContentHeight()
    {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    private void animateZoomTo(float z, float sx, float sy)
    {
        // Only one animator may drive the zoom and pan at a time.
        cancelZoomAnimation();

        pivotX = sx;
        pivotY = sy;

        zoomAnimator = ValueAnimator.ofFloat(zoom, z);
        zoomAnimator.setDuration(200L);
        zoomAnimator.addUpdateListener(this);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    private void cancelZoomAnimation()
    {
        if (zoomAnimator != null) {
            ValueAnimator animator = zoomAnimator;
            zoomAnimator = null;
            animator.cancel();
            animator.removeListener(this);
            animator.removeUpdateListener(this);
        }
    }

    private void startSmartCrop(final float cw, final float ch)
    {
        smartCropPending = false;
        cropAnchored = true;

        // ch is the content height, which must be non-zero for a meaningful ratio.
        final float aspect = cw / ch;
        final Bitmap cropBitmap = image.getBitmap();

        if (smartCropListener != null)
            smartCropListener.onCropStarted();

        // The smart crop tries to highlight the 'important' areas of the image, rather than using the center as the
        // default. It runs in the background.
        cropTask = new AsyncTask<Void, Void, Rect>()
        {
            @Override
            protected Rect doInBackground(Void... params)
            {
                Rect result = null;
                try {
                    Rect cropResult = new PhotoUtils(cropBitmap).smartCrop(aspect, true);
                    // A cancelled task discards its result. AsyncTask also skips onPostExecute
                    // once the task has been cancelled.
                    if (!isCancelled())
                        result = cropResult;
                } catch (Exception ignored) {
                }

                return result;
            }

            @Override
            protected void onPostExecute(Rect rect)
            {
                if (rect != null) {
                    applyCropRect(rect);
                    // zoomToFit runs even if the user has panned since the crop started, because
                    // only the pan is gated by cropAnchored.
                    zoomToFit(false);
                }
            }
        };

        cropTask.execute();
    }

    private void cancelCrop()
    {
        if (cropTask != null) {
            cropTask.cancel(true);
            cropTask = null;
        }
    }

    private void applyCropRect(@Nullable Rect rect)
    {
        // Cancel any pending crop task before applying the result.
        cancelCrop();

        // Map the crop rectangle through the base matrix and use its top-left corner as the initial pan position.
        if (rect != null) {
            cropRect = new RectF(rect);

            // The crop rect is in bitmap pixels and becomes view pixels through baseMatrix. setPan
            // then clears cropAnchored.
            if (baseMatrix != null && cropAnchored) {
                baseMatrix.mapRect(cropRect);
                setPan(cropRect.left, cropRect.top);
            }
        }

        if (smartCropListener != null)
            smartCropListener.onCropFinished();

    }

    private void loadArtworkItem(@NonNull final MediaItem item, final int width, final int height)
    {
        // Ask the media item for a photo of the requested size
        try {
            // Any exception from the item drops straight to the direct artwork load.
            item.loadPhotoOnDevice(-1, width, height,
                    new ArtworkLoadCallback(this, width, height, item));
        }
        catch (Exception e) {
            // Fall back to loading the artwork directly
            loadImageDirect(item, width, height);
        }
    }

    final void loadImageDirect(MediaItem item, int width, int height)
    {
        // Load using the item's artwork directly
        ImageRequestOptions options = new ImageRequestOptions();
        // Caching is off here, unlike the cached thumbnail lookup in loadArtwork.
        options.setQuality(5);
        options.setOrientation(0);
        options.setSampleSize(1);
        options.setCacheEnabled(false);
        options.setKeepAspect(true);

        URL furl = toLocalUrl(item.getArtworkURL());
        // Cleared so that a failure of this request clears the image instead of retrying again.
        useFallback = false;

        ImageManager imgMgr = ImageManager.getInstance();
        imageRequest = imgMgr.load(furl, width, height, 2, options, this);
    }

    private void setImage(URL furl, DecodedImage image)
    {
        // Common routine for setting the current bitmap and mapping the position of the image to the view & cell
        this.image = image;
        artworkUrl = furl;

        // Both caches are marked stale before applyCell, which rebuilds them with the new bitmap.
        invalidateScale();
        invalidateMatrix();

        applyCell();
    }

    protected Bitmap getBitmapForDrawing()
    {
        // A recycled bitmap counts as no bitmap, so onDraw falls back to the placeholder.
        Bitmap bm = (drawMode != DrawMode.EMPTY && image != null) ? image.getBitmap()
                : null;
        return (bm != null && !bm.isRecycled()) ? bm : null;
    }

    // Public properties and methods
    public PhotoCollageCell getCell()
    {
        return cell;
    }

    @Nullable
    DecodedImage getImage()
    {
        return image;
    }

    public float getMaxPanPositionX()
    {
        // One less than the scaled size, and never below 0.
        return Math.max(getScaledImageWidth() - 1.0f, 0);
    }

    public float getMaxPanPositionY()
    {
        return Math.max(getScaledImageHeight() - 1.0f, 0);
    }

    public float getPanPositionX()
    {
        return panX;
    }

    public float getPanPositionY()
    {
        return panY;
    }

    public boolean getShowEditButton()
    {
        return showEditButton;
    }

    public float getZoomFactor()
    {
        return zoom;
    }

    public void markCropPending()
    {
        // Forces the smart crop to be recalculated on the next matrix update.
        smartCropPending = true;
        // Making the matrix stale lets the next onDraw run updateMatrix, which starts the crop.
        invalidateScale();
        invalidateMatrix();

        invalidate();
    }

    /**
     * Cancels the pending artwork request, if any; the next layout pass loads again.
     */
    public void cancelImageLoad()
    {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
            needsLoad = true;
        }
    }

    public void releaseImage()
    {
        // submit hands the request to the dispatcher thread, which cancels it there.
        if (imageRequest != null) {
            ImageManager.getInstance().submit(imageRequest);
            imageRequest = null;
            needsLoad = true;
        }
    }

    public boolean setPan(float panX, float panY)
    {
        // Reset the crop flag, so a finished smart crop no longer moves the pan position.
        cropAnchored = false;

        panX = clampPanX(panX);
        panY = clampPanY(panY);

        // Compared after clamping, so a request clamped to the current position reports no change
        // and leaves the cell untouched.
        boolean isChanged = (panX != this.panX || panY != this.panY);
        if (isChanged) {
            this.panX = panX;
            this.panY = panY;

            // Store pivot points in normalized form so that they are not dependent
            // on the current image size.
            cell.pivotX = toNormalizedX(this.panX, zoom);
            cell.pivotY = toNormalizedY(this.panY, zoom);

            invalidateMatrix();
            invalidate();

        }

        return isChanged;
    }

    public void setDrawMode(DrawMode mode)
    {
        if (drawMode != mode) {
            this.drawMode = mode;
            invalidate();
        }
    }

    public void setShowEditButton(boolean showEditButton)
    {
        if (this.showEditButton != showEditButton) {
            this.showEditButton = showEditButton;
            invalidate();
        }
    }

    public void setSmartCropListener(@Nullable SmartCropListener listener)
    {
        this.smartCropListener = listener;
    }

    public void setZoomFactor(float zoom)
    {
        zoomAtCenter(zoom, false);
    }

    public void setZoomAt(float zoom, float sxp, float syp, boolean animated)
    {
        // The zoom is clamped before the pan is computed, so out-of-range requests stop at 1 or 4.
        zoom = Math.min(4.0f, Math.max(1.0f, zoom));

        float scaleFactor = zoom / this.zoom;
        float currentX = sxp + panX;
        float currentY = syp + panY;

        // Keeps the content point (sxp, syp) fixed. Zooming from 1 to 2 at sxp 200 with panX 0
        // gives currentX 200, so the pan grows by 200.
        float sx = currentX * scaleFactor - currentX;
        float sy = currentY * scaleFactor - currentY;

        if (this.zoom != zoom) {
            if (animated) {
                float tx = clampPanX(panX + sx);
                float ty = clampPanY(panY + sy);

                // The cell is updated with the final, clamped values before the animation starts.
                cell.scale = zoom;
                cell.pivotX = toNormalizedX(tx, zoom);
                cell.pivotY = toNormalizedY(ty, zoom);

                animateZoomTo(zoom, sxp, syp);
            }
            else {
                this.zoom = zoom;

                panX = clampPanX(panX + sx);
                panY = clampPanY(panY + sy);

                cell.scale = zoom;
                cell.pivotX = toNormalizedX(panX, this.zoom);
                cell.pivotY = toNormalizedY(panY, this.zoom);

                invalidateMatrix();
                invalidate();
            }
        }
    }

    public void zoomAtCenter(float zoom, boolean animated)
    {
        setZoomAt(zoom, getContentWidth() / 2, getContentHeight() / 2, animated);
    }

    public void setCell(PhotoCollageCell cell)
    {
        // See if the artwork has changed (display image/content) or only the positioning changed (zoom, pan, pivot).
        boolean isReload = false;
        // A reload is needed whenever the artwork URL changes, including to or from none.
        if (this.cell != null || cell != null) {
            URL newUrl = (cell != null && cell.item != null) ? cell.item.getArtworkURL() : null;
            if (newUrl != null && !newUrl.equals(artworkUrl))
                isReload = true;
            else if (artworkUrl != null && !artworkUrl.equals(newUrl))
                isReload = true;
        }

        boolean isChanged = false;
        if (this.cell != null || cell != null) {
            float newScale = (cell != null) ? cell.scale : 1.0f;
            float newPivotX = (cell != null) ? cell.pivotX : 0.0f;
            float newPivotY = (cell != null) ? cell.pivotY : 0.0f;
            float oldScale = (this.cell != null) ? this.cell.scale : 1.0f;
            float oldPivotX = (this.cell != null) ? this.cell.pivotX : 0.0f;
            float oldPivotY = (this.cell != null) ? this.cell.pivotY : 0.0f;
            isChanged = (oldScale != newScale || oldPivotX != newPivotX || oldPivotY != newPivotY);
        }

        // Reset on every call, so a new cell retries even when nothing else changed.
        loadFailed = false;

        if (!isReload && !isChanged)
            return;

        if (cell != null) {
            // The view keeps its own instance built from the argument instead of holding the
            // caller's object.
            this.cell = new PhotoCollageCell(cell);
        }
        else {
            this.cell = null;
            this.image = null;
        }

        if (drawMode == DrawMode.EMPTY && image != null)
            this.image = null;

        // See if we need to clear & cancel images
        if (isReload) {
            if (imageRequest != null)
                releaseImage();

            needsLoad = true;
        }

        // Defer the pivot update till the load occurs for image file changes
        if (isChanged && !needsLoad)
            applyCell();

        // onDraw will make sure the data is loaded, update the offset based on the new cell
        invalidate();
    }

    public void setCornerRadius(float cornerRadius)
    {
        if (this.cornerRadius != cornerRadius) {
            // The raw argument is compared before clamping, so negative values always reset the
            // mask.
            this.cornerRadius = Math.max(cornerRadius, 0);

            // for subsequent renders
            this.roundedMask = null;

            invalidate();
        }
    }

    public void zoomToFit(boolean animated)
    {
        zoomAtCenter(fitZoom, animated);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator a)
    {
        float targetZoom = (Float) a.getAnimatedValue();
        // Relative to the current zoom, so each frame keeps (pivotX, pivotY) fixed in the same way
        // as setZoomAt.
        float scaleFactor = targetZoom / zoom;

        float currentX = panX + pivotX;
        float currentY = panY + pivotY;

        float sx = currentX * scaleFactor - currentX;
        float sy = currentY * scaleFactor - currentY;

        zoom = targetZoom;

        panX = clampPanX(panX + sx);
        panY = clampPanY(panY + sy);

        invalidateMatrix();
        invalidate();
    }

    @Override
    public void onAnimationCancel(Animator a)
    {
    }

    @Override
    public void onAnimationEnd(Animator a)
    {
        // The cell is already updated with the value, see the zoom routine
        cancelZoomAnimation();
    }

    @Override
    public void onAnimationRepeat(Animator a)
    {
    }

    @Override
    public void onAnimationStart(Animator a)
    {
    }

    // Drawing
    @Override
    protected void onDraw(Canvas canvas)
    {
        int l = getPaddingLeft(), t = getPaddingTop();
        // r and b never fall below l and t, so the width and height are never negative.
        int r = Math.max(getWidth() - getPaddingRight(), l), b = Math
                .max(getHeight() - getPaddingBottom(), t);

        int width = r - l;
        int height = b - t;

        // A zero-sized area skips loading and drawing entirely.
        if (width != 0 && height != 0) {

            // Start loading the artwork if needed and bring the matrix up to date.
            loadArtwork();
            updateMatrix();

            // Lazy init of the rounded corner mask.
            if (roundedMask == null && cornerRadius > 0.0f)
                roundedMask = CollageDrawUtils.createRoundedMask(width, height, cornerRadius);

            // Get back the current image bitmap. If none, draw plain background
            Bitmap bm = getBitmapForDrawing();

            if (bm != null) {
                // Draw the cell's bitmap, which is panned and zoomed.
                canvas.drawBitmap(bm, imageMatrix, bitmapPaint);

                // Apply the rounded corner mask
                if (roundedMask != null)
                    canvas.drawBitmap(roundedMask, maskMatrix, maskPaint);

                // Draw the perimeter to show its edge
                if (drawMode == DrawMode.DROP_TARGET) {
                    // Inset rect so the stroke lies inside the bounds
                    RectF bounds = new RectF((float) l, (float) t, r, b);
                    // Inset by half the stroke so the full dashed stroke stays inside the bounds.
                    float halfStroke = borderPaint.getStrokeWidth() / 2;

                    bounds.inset(halfStroke, halfStroke);

                    // The same paint draws both the fill and the stroke, so the style and colour
                    // are set before each draw.
                    borderPaint.setStyle(Paint.Style.FILL);
                    borderPaint.setColor(dropTargetFillColor);
                    if (roundedMask != null)
                        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
                    else
                        canvas.drawRect(bounds, borderPaint);

                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setColor(dropTargetStrokeColor);
                    if (roundedMask != null)
                        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
                    else
                        canvas.drawRect(bounds, borderPaint);
                }

                // Draw the cell edit button
                if (showEditButton) {
                    Drawable sendIcon = getResources().getDrawable(DrawableIds.cellEditButton,
                                                                   null);
                    // The icon sits 12 px in from the top-right corner of the content area.
                    sendIcon.setBounds(r - 12 - sendIcon.getIntrinsicWidth(), t + 12,
                                       r - 12, t + 12 + sendIcon.getIntrinsicHeight());
                    sendIcon.draw(canvas);
                }
            }
            else {
                // Draw the empty placeholder
                RectF bounds = new RectF(l, t, r, b);

                // Rounded corners when a mask is in use
                if (roundedMask != null)
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, placeholderPaint);
                else
                    canvas.drawRect(bounds, placeholderPaint);

                // Draw the icon
                if (placeholderImage != null)
                    canvas.drawBitmap(placeholderImage.getBitmap(), placeholderMatrix, bitmapPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Drop any mask, since a dimension may have changed
        roundedMask = null;

        // Remember the normalized center so it can be restored after the resize.
        float x = 0.0f;
        float y = 0.0f;
        boolean doPan = false;

        // The normalized centre is read from the old size while the cached scale is still valid,
        // before invalidateScale marks it stale.
        if (image != null && scaleDirty) {
            x = (panX + oldw / 2) / getScaledImageWidth();
            y = (panY + oldh / 2) / getScaledImageHeight();
            doPan = true;
        }

        invalidateScale();
        invalidateMatrix();

        super.onSizeChanged(w, h, oldw, oldh);

        // Pan to center over a zoom based on the new size
        if (doPan) {
            // Rebuilds the scale for the new size, then recentres on the same image point. setPan
            // also clears cropAnchored.
            updateMatrix();
            setPan(x * getScaledImageWidth() - w / 2, y * getScaledImageHeight() -
                    h / 2);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        releaseImage();
        cancelZoomAnimation();
        cancelCrop();

        super.onDetachedFromWindow();
    }

    @Override
    public void imageRequestDidComplete(final ImageRequest request, final DecodedImage image, final Throwable error)
    {
        // The callback may arrive off the UI thread, so all state changes are posted to the view.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                imageRequest = null;
                loadFailed = (error != null);

                // A request that fails without an error leaves the current image unchanged.
                if (request.isSuccessful()) {
                    setImage(request.getUrl(), image);
                    invalidate();
                }
                else if (error != null) {
                    // Retry with the artwork directly, or clear the image.
                    if (useFallback)
                        loadImageDirect(cell.item, getContentWidth(), getContentHeight());
                    else {
                        setImage(request.getUrl(), null);
                        invalidate();
                    }
                }
            }

        });
    }

}
