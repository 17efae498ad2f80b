/*
 * A view that shows one cell's artwork as a zoomable, pannable bitmap. When no image can be drawn,
 * it falls back to a filled rectangle with a centred placeholder bitmap. Artwork loads lazily from
 * onDraw: maybeLoadArtwork first tries the ImageManager cache, then loads either directly or, for
 * large views, through the media item's on-device path. Results arrive in imageRequestDidComplete
 * and are posted back to the UI thread. Display state lives in zoomFactor and panX/panY and is
 * mirrored into the cell's scale and offsetX/offsetY fractions. baseMatrix and imageMatrix are
 * cached behind validity flags, so any change to size, image or zoom must invalidate them before
 * the next draw.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.resources.ColorIds;
import app.resources.DrawableIds;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public final class StickeredPhotoCellView extends View implements
		Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, ImageRequestListener {
	
	public enum DrawMode {
		NORMAL,
		EMPTY,
		DROP_TARGET
	}
	
	public interface AspectRatioListener {
		public void onAspectRatioChanged(float aspectRatio);
	}
	
	private AspectRatioListener aspectRatioListener;
	
	private DrawMode drawMode;
	
	private CellData cell;
	
	private DecodedImage image;
	
	private URL artworkUrl;
	
	/**
	 * Only updated while an aspect ratio listener is set; starts at 1.
	 */
	private float imageAspectRatio = 1;
	
	private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	
	private Matrix imageMatrix;
	
	/**
	 * Cleared by invalidateMatrices; updateMatrices rebuilds imageMatrix and placeholderMatrix
	 * only while this is false.
	 */
	private boolean matrixValid;
	
	/**
	 * Result of the image's getScaledMatrix for the content size, before zoom and pan; rebuilt by
	 * ensureBaseMetrics.
	 */
	private Matrix baseMatrix;
	
	/**
	 * Image size after baseMatrix, i.e. at zoom 1; pan limits and offset fractions are measured
	 * against these times zoomFactor.
	 */
	private float baseImageWidth, baseImageHeight;
	
	/**
	 * Zoom at which the base image covers the content area in both directions; used by fitToView.
	 */
	private float minZoom;
	
	private boolean baseMatrixValid;
	
	/**
	 * Top-left of the content area within the scaled image, in pixels, bounded by
	 * clampPanX/clampPanY.
	 */
	private float panX, panY;
	
	/**
	 * Zoom over the base image, clamped to 1..4 by setZoom and applyCellState.
	 */
	private float zoomFactor;
	
	/**
	 * Focus point in content coordinates, held for a zoom animation so every frame keeps it fixed.
	 */
	private float focusX, focusY;
	
	private ValueAnimator zoomAnimator;
	
	private Paint strokePaint;
	
	private final DecodedImage placeholderImage;
	private final Paint placeholderPaint;
	private final Matrix placeholderMatrix;
	
	/**
	 * True while the current request comes from LoadResultRunnable; a failure then retries with
	 * loadArtwork instead of clearing the image.
	 */
	boolean fallbackLoad;
	
	/**
	 * Set when the cell's artwork URL changes, so maybeLoadArtwork loads again even though an
	 * image is present.
	 */
	private boolean reloadPending;
	
	/**
	 * Stops further loads in maybeLoadArtwork after a failed request until setCell resets it.
	 */
	private boolean loadFailed;
	
	/**
	 * Request in flight; while non-null, maybeLoadArtwork starts nothing. Cleared when the
	 * completion runs on the UI thread.
	 */
	ImageRequest loadRequest;
	
	public StickeredPhotoCellView(Context context) {
		this(context, null);
	}
	
	public StickeredPhotoCellView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public StickeredPhotoCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		this.imageMatrix = new Matrix();
		// Both caches start valid with no image, so nothing is rebuilt until a size change,
		// setImage or setCell invalidates them.
		this.matrixValid = true;
		
		this.baseMatrix = new Matrix();
		this.baseImageWidth = 0f;
		this.baseImageHeight = 0f;
		this.minZoom = 1f;
		this.baseMatrixValid = true;
		this.zoomFactor = 1f;
		
		Resources resources = getResources();
		// A 2pt stroke converted to pixels for the display density; dashes and gaps are each 1.2
		// times that width.
		final float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 2f, resources.getDisplayMetrics());
		final float segmentLength = lineWidth * 1.2f;
		
		this.strokePaint = new Paint(Paint.DITHER_FLAG);
		this.strokePaint.setStrokeWidth(lineWidth);
		this.strokePaint.setPathEffect(new DashPathEffect(new float[] { segmentLength, segmentLength }, 0f));
		
		this.placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		this.placeholderPaint.setStyle(Paint.Style.FILL);
		this.placeholderPaint.setColor(ResourcesCompat.getColor(resources, ColorIds.cellBackground, context.getTheme()));
		// Decoded once per view and centred by placeholderMatrix.
		this.placeholderImage = new DecodedImage(BitmapFactory.decodeResource(resources, DrawableIds.cellPlaceholder));
		this.placeholderMatrix = new Matrix();
		
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
		
		// Hardware layer using strokePaint as the layer paint.
		setLayerType(View.LAYER_TYPE_HARDWARE, strokePaint);
	}
	
	/**
	 * Reports the view's own width/height ratio, not the bitmap's, and only when a listener is
	 * set.
	 */
	private void notifyAspectRatioChanged() {
		if (this.aspectRatioListener != null) {
			imageAspectRatio = 1f * getWidth() / getHeight();
			this.aspectRatioListener.onAspectRatioChanged(imageAspectRatio);
		}
	}
	
	/**
	 * Lazily rebuilds baseMatrix, the base image size and minZoom while invalid. Example: a base
	 * image of 1000x500 in a 500x500 area gives minZoom = max(500/1000, 500/500) = 1.
	 */
	private void ensureBaseMetrics() {
		if (!this.baseMatrixValid) {
			this.baseImageWidth = 0f;
			this.baseImageHeight = 0f;
			
			int viewWidth = getContentWidth();
			int viewHeight = getContentHeight();
			
			// With no image the sizes stay 0, so the scaled sizes read as 0 and minZoom keeps its
			// previous value.
			if (this.image != null) {
				this.baseMatrix = this.image.getScaledMatrix(viewWidth, viewHeight, 1);
				
				RectF rect = new RectF(0f, 0f, this.image.getWidth(), this.image.getHeight());
				this.baseMatrix.mapRect(rect);
				
				this.baseImageWidth = rect.width();
				this.baseImageHeight = rect.height();
				
				// Zoom factor (applied to both components) at which the base image fills the view
				this.minZoom = Math.max(viewWidth / this.baseImageWidth, viewHeight / this.baseImageHeight);
			}
			
			// Don't allow the matrix to become valid if the size of the view is zero
			this.baseMatrixValid = (viewWidth != 0 && viewHeight != 0);
		}
	}
	
	private void invalidateBaseMetrics() {
		this.baseMatrixValid = false;
	}

	private void invalidateMatrices() {
		this.matrixValid = false;
	}
	
	/**
	 * Builds imageMatrix as baseMatrix, then a scale by zoomFactor about the origin, then a
	 * translation; placeholderMatrix only centres the placeholder. Calling ensureBaseMetrics first
	 * is required because the translation depends on the base size.
	 */
	private void updateMatrices() {
		if (!this.matrixValid) {
			// Make sure we have the base matrix and related metrics
			ensureBaseMetrics();
			
			this.imageMatrix.reset();
			this.placeholderMatrix.reset();
			
			if (this.image != null) {
				int viewWidth = getContentWidth();
				int viewHeight = getContentHeight();
				
				// Starting with the base matrix
				this.imageMatrix = new Matrix(this.baseMatrix);
				
				// Apply zoom factor first
				this.imageMatrix.postScale(this.zoomFactor, this.zoomFactor);
				
				// Then translate with pan positions, centering the image if it is smaller than the view
				float scaledImageWidth = this.baseImageWidth * this.zoomFactor;
				float scaledImageHeight = this.baseImageHeight * this.zoomFactor;
				
				// Example: a 400-wide content area with a 300-wide scaled image gives transX = 50
				// (centred). With an 800-wide scaled image and panX 100, transX = -100.
				float transX = (scaledImageWidth <= viewWidth) ? ((viewWidth - scaledImageWidth) / 2f) : -this.panX;
				float transY = (scaledImageHeight <= viewHeight) ? ((viewHeight - scaledImageHeight) / 2f) : -this.panY;
				
				this.imageMatrix.postTranslate(transX, transY);
			}
			
			if (this.placeholderImage != null) {
				int viewWidth = getContentWidth();
				int viewHeight = getContentHeight();
				
				int imageWidth = this.placeholderImage.getWidth();
				int imageHeight = this.placeholderImage.getHeight();
				
				// Integer division, so an odd difference rounds toward zero.
				float x = (viewWidth - imageWidth) / 2;
				float y = (viewHeight - imageHeight) / 2;
				
				placeholderMatrix.postTranslate(x, y);
			}
			
			this.matrixValid = true;
		}
	}
	
	/**
	 * Brings zoomFactor and pan in line with the cell in three passes: rescale the pan about the
	 * content centre, clamp it, then overwrite it from the cell's offset fractions. The
	 * updateMatrices calls run ensureBaseMetrics, which the clamps need.
	 */
	private void applyCellState() {
		// Cell scale clamped to 1..4; a null cell resets to zoom 1.
		float zoom = (this.cell != null) ? Math.min(4f, Math.max(1f, this.cell.scale)) : 1f;
		
		// Get the mid-point of the view before setting the zoom factor
		float midX = getContentWidth() / 2;
		float midY = getContentHeight() / 2;
		
		float zoomRatio = (this.cell != null) ? (this.cell.scale / this.zoomFactor) : 1f;
		
		float x = panX + midX;
		float y = panY + midY;
		
		// Calculate the pan position needed to keep the above mid-point at zoom
		float panDX = x * zoomRatio - x;
		float panDY = y * zoomRatio - y;
		
		this.zoomFactor = zoom;
		invalidateMatrices();
		updateMatrices();
		
		float newPanX = panX + panDX;
		float newPanY = panY + panDY;
		
		this.panX = clampPanX(newPanX);
		this.panY = clampPanY(newPanY);
		
		invalidateMatrices();
		updateMatrices();
		
		// Set the pan to the fraction of the configured cell state
		float offsetX = (this.cell != null) ? this.cell.offsetX : 0f;
		float offsetY = (this.cell != null) ? this.cell.offsetY : 0f;
		
		// Offsets are fractions of the scaled image at the content centre. Example: offsetX 0.5 on
		// a 1200-wide scaled image in a 400-wide area gives 600 - 200 = 400 before clamping.
		float panPositionX = offsetX * getScaledImageWidth() - getContentWidth() / 2;
		float panPositionY = offsetY * getScaledImageHeight() - getContentHeight() / 2;
		
		newPanX = clampPanX(panPositionX);
		newPanY = clampPanY(panPositionY);
		
		this.panX = newPanX;
		this.panY = newPanY;
		
		// Left invalid so the next draw rebuilds with the final pan.
		invalidateMatrices();
	}
	
	/**
	 * Stops and detaches the current zoom animator, if any, and drops the reference.
	 */
	private void cancelZoomAnimation() {
		ValueAnimator animator = this.zoomAnimator;
		if (animator != null) {
			animator.cancel();
			animator.removeListener(this);
			animator.removeUpdateListener(this);
			
			this.zoomAnimator = null;
		}
	}
	
	public CellData getCell() {
		return this.cell;
	}
	
	DecodedImage getImage() {
		return this.image;
	}
	
	public float getImageAspectRatio() {
		return this.imageAspectRatio;
	}
	
	public float getMaxPanPositionX() {
		return Math.max(getScaledImageWidth() - 1f, 0f);
	}
	
	public float getMaxPanPositionY() {
		return Math.max(getScaledImageHeight() - 1f, 0f);
		
	}
	
	public float getPanPositionX() {
		return this.panX;
	}
	
	public float getPanPositionY() {
		return this.panY;
	}
	
	public float getZoomFactor() {
		return this.zoomFactor;
	}
	
	/**
	 * setZoom still clamps minZoom to 1..4, so an image that would cover the view below zoom 1
	 * stays at 1.
	 */
	public void fitToView(boolean animated) {
		setZoomCentered(this.minZoom, animated);
	}
	
	/**
	 * Returns null in EMPTY mode or when no usable bitmap exists, which makes onDraw show the
	 * placeholder.
	 */
	protected Bitmap getBitmapForDrawing() {
		Bitmap bitmap = null;
		
		if (this.drawMode != DrawMode.EMPTY && this.image != null) {
			Bitmap imageBitmap = this.image.getBitmap();
			
			// Skip bitmaps that are missing or already recycled
			if (imageBitmap != null && !imageBitmap.isRecycled()) {
				bitmap = imageBitmap;
			}
		}
		
		return bitmap;
	}
	
	@Override
	public void onAnimationCancel(Animator animation) {
		// No-op
	}
	
	/**
	 * Releases the animator once the zoom reaches its target.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		cancelZoomAnimation();
	}
	
	@Override
	public void onAnimationRepeat(Animator animation) {
		// No-op
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
		// No-op
	}
	
	/**
	 * Scales the pan by newZoom/zoomFactor about the stored focus so that point stays still.
	 * Example: focus 200, pan 0, zoom 1 to 2 gives x = 200, panDX = 200, and a new pan of 200
	 * before clamping. The cell already holds the target state from setZoom, so frames only move
	 * the view's own fields.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		float newZoom = (Float) animation.getAnimatedValue();
		float zoomRatio = newZoom / this.zoomFactor;
		
		float x = this.panX + this.focusX, y = this.panY + this.focusY;
		
		// Calculate the pan position needed to keep the above mid-point at zoom
		float panDX = x * zoomRatio - x;
		float panDY = y * zoomRatio - y;
		
		this.zoomFactor = newZoom;
		this.panX = clampPanX(this.panX + panDX);
		this.panY = clampPanY(this.panY + panDY);
		invalidateMatrices();
		invalidate();
	}
	
	/**
	 * Cancels the pending image request and the zoom animation before detaching.
	 */
	@Override
	protected void onDetachedFromWindow() {
		cancelLoad();
		cancelZoomAnimation();
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Drawing also drives loading: maybeLoadArtwork runs on every draw whose content area is
	 * non-empty, and a zero-size area skips both.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = Math.max(getWidth() - getPaddingRight(), left);
		int bottom = Math.max(getHeight() - getPaddingBottom(), top);
		int width = right - left;
		int height = bottom - top;
		
		if (width != 0 && height != 0) {
			maybeLoadArtwork();
			
			Bitmap image = getBitmapForDrawing();
			
			if (image != null) {
				// Make sure matrices are updated before drawing the image
				updateMatrices();
				
				canvas.drawBitmap(image, this.imageMatrix, this.imagePaint);
			} else {
				RectF area = new RectF(left, top, right, bottom);
				
				canvas.drawRect(area, this.placeholderPaint);
				
				// Draw the placeholder image
				if (this.placeholderImage != null) {
					canvas.drawBitmap(this.placeholderImage.getBitmap(), this.placeholderMatrix, this.imagePaint);
				}
			}
		}
	}
	
	/**
	 * Clamped at 0 so padding larger than the view never yields a negative size.
	 */
	private int getContentHeight() {
		return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
	}
	
	private int getContentWidth() {
		return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
	}
	
	/**
	 * Calls ensureBaseMetrics first so the size is current even while the matrices are invalid.
	 */
	private float getScaledImageHeight() {
		ensureBaseMetrics();
		return this.baseImageHeight * this.zoomFactor;
	}
	
	private float getScaledImageWidth() {
		ensureBaseMetrics();
		return this.baseImageWidth * this.zoomFactor;
	}
	
	/**
	 * Keeps the point at the content centre as a fraction of the scaled image across resizes.
	 * Example: pan 100, old width 400 and scaled width 1200 give (100 + 200) / 1200 = 0.25. At new
	 * width 600, with the scaled width unchanged, the pan becomes 0.25 * 1200 - 300 = 0.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		float panXFraction = 0f;
		float panYFraction = 0f;
		
		boolean updateCellState = false;
		
		// Keep the pan position as a fraction of the image if the image metrics are valid
		if (this.image != null && this.baseMatrixValid) {
			panXFraction = (panX + oldWidth / 2) / (getScaledImageWidth());
			panYFraction = (panY + oldHeight / 2) / (getScaledImageHeight());
			
			updateCellState = true;
		}
		// Else if there's a placeholder image
		else {
			updateCellState = (this.placeholderImage != null);
		}
		
		// Base metrics depend on the content size, so both caches are dropped before the new size
		// is used.
		invalidateBaseMetrics();
		invalidateMatrices();
		
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		if (updateCellState) {
			// Make sure matrices are updated before changing the pan position
			updateMatrices();
			
			float x = panXFraction * getScaledImageWidth() - width / 2;
			float y = panYFraction * getScaledImageHeight() - height / 2;
			
			// setPanPosition writes into the cell, so it only runs with a cell set.
			if (this.cell != null) {
				setPanPosition(x, y);
			}
			
			notifyAspectRatioChanged();
		}
	}
	
	/**
	 * Starts at most one load, and only when no request is pending and either there is no image or
	 * a reload is pending. The cache lookup is capped at 512 per side. Content longer than 1126 on
	 * its larger side goes through the on-device path; otherwise loadArtwork is used.
	 */
	private void maybeLoadArtwork() {
		if (this.loadRequest == null && (this.image == null || this.reloadPending)) {
			MediaItem mediaItem = (this.cell != null) ? this.cell.mediaItem : null;
			// Cleared up front so a pending reload is used up even when the cell has no media
			// item.
			this.reloadPending = false;
			
			if (mediaItem != null) {
				int width = getContentWidth();
				int height = getContentHeight();
				
				if (this.image == null) {
					DecodedImage cached = ImageManager.getInstance().getCachedImage(mediaItem.getArtworkURL(), Math.min(width, 512), Math.min(height, 512), 3);
					
					// A cached image is shown at once; a load still starts below unless a previous
					// load failed.
					if (cached != null) {
						setImage(mediaItem.getArtworkURL(), cached);
					}
				}
				
				// Don't try to load artwork again after a failed load
				if (this.loadFailed) {
					return;
				}
				
				if (Math.max(width, height) > 1126) {
					loadArtworkWithSampling(mediaItem, width, height);
				} else {
					loadArtwork(mediaItem, width, height);
				}
			}
		}
	}
	
	/**
	 * Requests the media item's artwork URL from ImageManager at the given size with this view as
	 * listener. Clearing fallbackLoad means a failure here clears the image instead of retrying.
	 */
	final void loadArtwork(MediaItem mediaItem, int width, int height) {
		ImageRequestOptions imageRequestOptions = new ImageRequestOptions();
		imageRequestOptions.setQuality(5);
		imageRequestOptions.setOrientation(0);
		imageRequestOptions.setSampleSize(1);
		imageRequestOptions.setCacheEnabled(false);
		imageRequestOptions.setKeepAspect(true);
		
		this.fallbackLoad = false;
		this.loadRequest = ImageManager.getInstance().load(mediaItem.getArtworkURL(), width, height, 1, imageRequestOptions, this);
	}
	
	/**
	 * If creating or starting the on-device load throws, the same size is loaded through
	 * loadArtwork.
	 */
	private void loadArtworkWithSampling(@NonNull MediaItem mediaItem, final int width, final int height) {
		try {
			ArtworkResultCallback callback = new ArtworkResultCallback(this, width, height, mediaItem);
			
			mediaItem.loadPhotoOnDevice(-1, width, height, callback);
		} catch (Exception error) {
			loadArtwork(mediaItem, width, height);
		}
	}
	
	/**
	 * Cancels without clearing loadRequest; the field is reassigned by new loads and cleared when
	 * a completion runs.
	 */
	public void cancelLoad() {
		if (this.loadRequest != null) {
			this.loadRequest.cancel();
		}
	}
	
	/**
	 * Work is posted to the UI thread. Success installs the image. With an error, a fallback load
	 * retries through loadArtwork, while a direct load clears the image. An unsuccessful request
	 * without an error only updates the flags.
	 */
	@Override
	public void imageRequestDidComplete(final ImageRequest request, final DecodedImage image, final Throwable error) {
		post(new Runnable() {
			@Override
			public void run() {
				loadRequest = null;
				loadFailed = (error != null);
				
				if (request.isSuccessful()) {
					setImage(request.getUrl(), image);
					invalidate();
				} else if (error != null) {
					if (fallbackLoad) {
						loadArtwork(cell.mediaItem, getContentWidth(), getContentHeight());
					} else {
						setImage(request.getUrl(), null);
						invalidate();
					}
				}
			}
		});
	}
	
	/**
	 * Keeping the URL lets setCell detect later URL changes; base metrics are rebuilt for the new
	 * image before the cell state is re-applied.
	 */
	private void setImage(URL url, DecodedImage image) {
		this.image = image;
		this.artworkUrl = url;
		
		invalidateBaseMetrics();
		invalidateMatrices();
		
		applyCellState();

		notifyAspectRatioChanged();
	}
	
	/**
	 * Acts only when the artwork URL or the scale/offsets differ. URLs count as different when one
	 * is null or they are not equal; two nulls count as the same. A new URL cancels any load and
	 * marks a reload for the next draw. The same URL with no image but a cell bitmap uses that
	 * bitmap at once. A new CellData is built from the argument rather than keeping the caller's
	 * instance.
	 */
	public void setCell(CellData cell) {
		boolean urlChanged = false;
		boolean stateChanged = false;
		
		// Nothing to do if both cells are null
		if (this.cell != null || cell != null) {
			// Get the artwork URL of the given cell, if any
			URL urlCellU = null;
			if (cell != null && cell.mediaItem != null) {
				urlCellU = cell.mediaItem.getArtworkURL();
			}
			
			// Determine whether the incoming cell has a different URL
			urlChanged = ((urlCellU != null && !urlCellU.equals(this.artworkUrl))
							|| (this.artworkUrl != null && !this.artworkUrl.equals(urlCellU)));
			
			// Get the scale and x/y offsets of the current state and the incoming cell
			float currentScale = (cell != null) ? cell.scale : 1f;
			float currentOffsetX = (cell != null) ? cell.offsetX : 0f;
			float currentOffsetY = (cell != null) ? cell.offsetY : 0f;
			
			// A null cell counts as scale 1 and offsets 0 on either side of the comparison.
			float newScale = (this.cell != null) ? this.cell.scale : 1f;
			float newOffsetX = (this.cell != null) ? this.cell.offsetX : 0f;
			float newOffsetY = (this.cell != null) ? this.cell.offsetY : 0f;
			
			// Determine whether the incoming cell has different scale/offset
			stateChanged = (currentScale != newScale
							|| currentOffsetX != newOffsetX
							|| currentOffsetY != newOffsetY);
		}
		
		// Every call, even one with no change, allows a failed load to be tried again.
		this.loadFailed = false;
		
		if (urlChanged || stateChanged) {
			if (cell != null) {
				this.cell = new CellData(cell);
			} else {
				this.cell = null;
				this.image = null;
			}
			
			// In EMPTY mode any image is dropped when the cell changes.
			if (this.drawMode == StickeredPhotoCellView.DrawMode.EMPTY && this.image != null) {
				this.image = null;
			}
			
			if (urlChanged) {
				// Cancel existing request
				if (this.loadRequest != null) {
					cancelLoad();
				}
				
				this.reloadPending = true;
			} else if (this.cell != null && this.image == null && this.cell.bitmap != null) {
				this.image = new DecodedImage(this.cell.bitmap);
				
				applyCellState();
				invalidateBaseMetrics();
			}
			
			// With a reload pending, the cell state is applied later by setImage when the new
			// image arrives.
			if (stateChanged && !this.reloadPending) {
				applyCellState();
			}
			
			invalidate();
		}
	}
	
	public void setDrawMode(StickeredPhotoCellView.DrawMode drawMode) {
		if (this.drawMode != drawMode) {
			this.drawMode = drawMode;
			
			invalidate();
		}
	}
	
	public void setImageAspectRatioChangeListener(AspectRatioListener listener) {
		this.aspectRatioListener = listener;
	}
	
	public void setZoomFactor(float factor) {
		setZoomCentered(factor, false);
	}
	
	/**
	 * Zooms about the centre of the content area.
	 */
	public void setZoomCentered(float zoom, boolean animated) {
		setZoom(zoom, getContentWidth() / 2, getContentHeight() / 2, animated);
	}
	
	/**
	 * Raises negatives to 0, then pulls back so the content's right edge stays inside the scaled
	 * image. Example: scaled width 1000, content 400 and pan 700 give 600. When the image is
	 * narrower than the content, the second step applies and the result is negative;
	 * updateMatrices centres in that case.
	 */
	private float clampPanX(float panX) {
		// Don't allow the x pan position to be negative
		if (panX < 0) {
			panX = 0;
		}
		
		int viewWidth = getContentWidth();
		float scaledImageWidth = getScaledImageWidth();
		
		// Only broken out here for readability
		boolean isPastScaledWidth = (panX + viewWidth > scaledImageWidth);
		
		if (isPastScaledWidth) {
			// Don't allow the pan position to be in the portion to the right of the scaled image
			panX = scaledImageWidth - viewWidth;
		}
		
		return panX;
	}
	
	/**
	 * Same rule as clampPanX, using heights.
	 */
	private float clampPanY(float panY) {
		// Don't allow the y pan position to be negative
		if (panY < 0) {
			panY = 0;
		}
		
		int viewHeight = getContentHeight();
		float scaledImageHeight = getScaledImageHeight();
		
		// Only broken out here for readability
		boolean isPastScaledHeight = (panY + viewHeight > scaledImageHeight);
		
		if (isPastScaledHeight) {
			// Don't allow the pan position to be in the portion below the scaled image
			panY = scaledImageHeight - viewHeight;
		}
		
		return panY;
	}
	
	/**
	 * Converts a pan into the fraction of the scaled image at the content centre, the form stored
	 * in cell.offsetX. It is the inverse of the offset-to-pan step in applyCellState, and returns
	 * 0 when the scaled width is 0.
	 */
	private float panXToFraction(float panX, float zoom) {
		ensureBaseMetrics();
		
		float widthCurrent = this.baseImageWidth * zoom;
		
		return (widthCurrent > 0) ? (panX + getContentWidth() / 2) / widthCurrent : 0f;
	}
	
	private float panYToFraction(float panY, float zoom) {
		ensureBaseMetrics();
		
		float heightCurrent = this.baseImageHeight * zoom;
		
		return (heightCurrent > 0) ? (panY + getContentHeight() / 2) / heightCurrent : 0f;
	}
	
	/**
	 * Clamps first, then stores the pan and writes matching offsets into the cell only if the pan
	 * actually moved; returns whether it did. A non-null cell is needed whenever the pan changes.
	 */
	public boolean setPanPosition(float panX, float panY) {
		panX = clampPanX(panX);
		panY = clampPanY(panY);
		
		boolean result = false;
		
		if (panX != this.panX || panY != this.panY) {
			// Update the cell state for these pan positions
			this.panX = panX;
			this.panY = panY;
			
			this.cell.offsetX = panXToFraction(this.panX, this.zoomFactor);
			this.cell.offsetY = panYToFraction(this.panY, this.zoomFactor);

			invalidateMatrices();
			invalidate();
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Clamps zoom to 1..4 and shifts the pan so the focus point, in content coordinates, stays
	 * over the same image point. Example: zoom 2 to 1, focus 100, pan 300 gives ratio 0.5, x 400,
	 * panDX -200, pan 100. A non-null cell is needed whenever the zoom changes.
	 */
	public void setZoom(float zoom, float focusX, float focusY, boolean animated) {
		// Clamp the zoom factor to the supported range
		float newZoom = Math.min(4f, Math.max(1f, zoom));
		
		float ratioDelta = newZoom / this.zoomFactor;
		
		float x = this.panX + focusX;
		float y = this.panY + focusY;
		
		// Calculate the pan position needed to keep the above mid-point at zoom
		float panDX = x * ratioDelta - x;
		float panDY = y * ratioDelta - y;
		
		if (this.zoomFactor != newZoom) {
			if (animated) {
				// With animation, only the cell gets the target scale and offsets now; the view's
				// zoom and pan follow frame by frame.
				float newPanX = clampPanX(this.panX + panDX);
				float newPanY = clampPanY(this.panY + panDY);
				
				// Set the cell state for the new zoom factor and pan positions
				this.cell.scale = newZoom;
				this.cell.offsetX = panXToFraction(newPanX, newZoom);
				this.cell.offsetY = panYToFraction(newPanY, newZoom);
				
				animateZoomTo(newZoom, focusX, focusY);
			} else {
				this.zoomFactor = newZoom;
				
				this.panX = clampPanX(this.panX + panDX);
				this.panY = clampPanY(this.panY + panDY);
				
				// Set the cell state for the new zoom factor and pan positions
				this.cell.scale = newZoom;
				this.cell.offsetX = panXToFraction(this.panX, this.zoomFactor);
				this.cell.offsetY = panYToFraction(this.panY, this.zoomFactor);
				
				invalidateMatrices();
				invalidate();
			}
		}
	}
	
	/**
	 * Replaces any running zoom animation with a 200 ms animation from the current zoom to the
	 * target. The focus is stored so onAnimationUpdate can advance zoom and pan on each frame.
	 */
	private void animateZoomTo(float newZoom, float focusX, float focusY) {
		// Cancel any current animation
		cancelZoomAnimation();
		
		this.focusX = focusX;
		this.focusY = focusY;
		
		// Create the new animation
		this.zoomAnimator = ValueAnimator.ofFloat(this.zoomFactor, newZoom);
		this.zoomAnimator.setDuration(200);
		
		this.zoomAnimator.addUpdateListener(this);
		this.zoomAnimator.addListener(this);
		
		this.zoomAnimator.start();
	}
	
}
