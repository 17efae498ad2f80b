/*
 * Draws a photo collage into one ARGB bitmap, one cell at a time. render fills the border
 * background, then walks the cells: an empty cell is marked done at once, and a cell with an item
 * starts a load from the device photo or from its artwork, using ImageManager's cache when
 * preferSmall is set. Each result comes back through onCellLoaded. onCellLoaded draws the image,
 * or a placeholder, clipped to the cell with an optional rounded mask. It then records the cell's
 * state, reports progress, and calls finish once no cell is IDLE or the render has been cancelled.
 * finish draws the overlays and reports the bitmap or error to the completion listener once. The
 * lock guards only the cancelled flag; everything else is used from the thread that called render
 * and from its handler.
 */
package com.altarel.IMP.activity.photocollageeditor;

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
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import app.media4.ImageRequestOptions;
import app.media4.RtLog2;
import app.resources.ColorIds;
import app.resources.DrawableIds;

public final class PhotoCollageRenderer
{

	/**
	 * IDLE means the cell's load is still outstanding; RENDERED and FAILED both count as done for
	 * progress and completion.
	 */
	private static enum CellState
	{
		IDLE, RENDERED, FAILED;
	}

	public static interface CompletionListener
	{
		void onCompleted(PhotoCollageRenderer renderer, Bitmap bitmap, Throwable error);
	}

	public static interface ProgressListener
	{
		void onProgress(PhotoCollageRenderer renderer, float progress);
	}

	private PhotoCollage collage;
	private PhotoCollageLayout layout;
	private CompletionListener completionListener;
	private int cellSize;
	private ProgressListener progressListener;
	private boolean preferSmall;
	/**
	 * Factor that turns layout cell rects into pixel rects; render sets it to cellSize.
	 */
	private float cellScale;
	/**
	 * Scratch rect reused by drawImage and drawPlaceholder to hold the current cell's pixel rect.
	 */
	private RectF cellRect;
	/**
	 * Stays the identity matrix, so each rounded mask is drawn at the translated cell origin.
	 */
	private Matrix matrix;
	private Paint framePaint, maskPaint, backgroundPaint;
	private Canvas canvas;
	private Bitmap renderBitmap;
	private CellState[] cellStates;
	private boolean started;
	private boolean completed;
	private DecodedImage placeholder;
	private final int placeholderWidth;
	private final int placeholderHeight;
	private int backgroundColor;
	/**
	 * Guards only the cancelled flag, which cancel may set from another thread.
	 */
	private Object lock;
	private boolean cancelled;
	private Context context;
	/**
	 * Holds one slot per cell for its in-flight request, and DeliverImageTask clears a slot when
	 * its result arrives. The array is empty until render sizes it, so a cancel before render
	 * loops over nothing.
	 */
	ImageRequest[] pendingRequests;
	private Throwable error;
	/**
	 * Created in render, so it is bound to the looper of the thread that called render; request
	 * results are posted to it.
	 */
	Handler handler;

	public PhotoCollageRenderer(@NonNull Context context, @NonNull PhotoCollage collage, int cellSize, boolean preferSmall)
	{
		this.lock = new Object();
		this.context = context;
		this.collage = collage;
		this.layout = new PhotoCollageLayout(collage.getLayout());
		this.preferSmall = preferSmall;
		this.cellSize = cellSize;
		this.pendingRequests = new ImageRequest[0];

		final Resources resources = context.getResources();
		backgroundColor = ResourcesCompat.getColor(resources, ColorIds.collagePlaceholderBackground, context.getTheme());

		placeholder = new DecodedImage(BitmapFactory.decodeResource(resources, DrawableIds.collagePlaceholder));
		// The placeholder's size is read once so drawPlaceholder can centre it in each cell.
		placeholderWidth = placeholder.getWidth();
		placeholderHeight = placeholder.getHeight();
	}

	public void cancel()
	{
		synchronized (lock)
		{
			cancelled = true;
			cancelRequests();
		}
	}

	private void cancelRequests()
	{
		for (int i = 0; i < pendingRequests.length; i++)
		{
			if (pendingRequests[i] != null)
			{
				ImageManager.getInstance().submit(pendingRequests[i]);
			}
		}
	}

	private void drawBackground()
	{
		final PhotoCollageBorder border = layout.getBorder();
		// A border type other than COLOR or TEXTURE draws nothing and leaves the new bitmap
		// transparent.
		switch (border.getType())
		{
			case COLOR:
				Paint paint = new Paint(Paint.DITHER_FLAG);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(border.getColor());
				canvas.drawRect(0, 0, renderBitmap.getWidth(), renderBitmap.getHeight(), paint);
				break;

			case TEXTURE:
				paint = CollageDrawUtils.createTexturePaint(border.getSource(), context.getResources());
				canvas.drawRect(0, 0, renderBitmap.getWidth(), renderBitmap.getHeight(), paint);
				break;
		}
	}

	public void render(@NonNull ProgressListener progressListener, @NonNull CompletionListener completionListener)
	{
		// A renderer runs one render at a time; finish resets started, so a second call before
		// that point throws.
		if (this.started)
			throw new IllegalStateException();

		this.started = true;
		this.progressListener = progressListener;
		this.completionListener = completionListener;
		this.completed = false;

		// Every cell starts IDLE, and completion waits until no cell is still IDLE.
		cellStates = new CellState[layout.getCellCount()];
		for (int i = 0; i < cellStates.length; i++)
		{
			cellStates[i] = CellState.IDLE;
		}

		cellScale = (float) cellSize;
		pendingRequests = new ImageRequest[cellStates.length];
		handler = new Handler();

		// A cancel that lands before any bitmap is allocated still reaches the completion
		// listener, with a null bitmap and OperationCanceledException.
		if (isCancelled())
		{
			finish();
			return;
		}

		boolean pendingLoads = false;
		float spacing = layout.getSpacing(); 
		renderBitmap = Bitmap.createBitmap((int) (spacing * cellSize), cellSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(renderBitmap);

		framePaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		matrix = new Matrix();
		cellRect = new RectF();

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);

		drawBackground();

		// A cached artwork can complete a cell synchronously inside renderCell, so when the last
		// cell is served from cache, finish runs from within this loop through onCellLoaded.
		for (int i = 0; i < cellStates.length; i++)
		{
			final PhotoCollageCell cell = layout.getCell(i);

			// If a cell has no image, we "load" it immediately.
			if (cell.item != null)
			{
				renderCell(i, cell);
				pendingLoads = true;
			}
			else
			{
				cellStates[i] = CellState.RENDERED;
				notifyProgress();
			}
		}

		// If there are no non-empty cells, finish the collage immediately.
		if (!pendingLoads)
		{
			finish();
		}
	}

	private void renderCell(int index, PhotoCollageCell cell)
	{
		final MediaItem item = cell.item;
		final RectF rect = new RectF();
		layout.computeCellRect(index, rect);
		CollageDrawUtils.scaleRect(rect, cellScale);

		final int width = (int) rect.width();
		final int height = (int) rect.height();

		// The cell's pixel size decides the source. With preferSmall, a cell whose longer side
		// exceeds 1126 takes the device photo: a 1200x800 cell goes to loadFullArtwork, and a
		// 1000x1000 cell goes to loadArtwork.
		if (preferSmall)
		{
			if (Math.max(width, height) > 1126)
			{
				// Large cells load the full photo instead of the artwork.
				loadFullArtwork(index, item, width, height);
			}
			else
			{
				loadArtwork(index, item, width, height);
			}
		}
		else
		{
			loadFullArtwork(index, item, width, height);
		}
	}

	private void loadFullArtwork(int index, @NonNull MediaItem item, int width, int height)
	{
		try
		{
			// The result arrives through a DevicePhotoCallback carrying the cell index, size and
			// item; RetryLoadTask later reads those same values.
			item.loadPhotoOnDevice(-1, width, height, new DevicePhotoCallback(this, index, width, height, item));
		}
		catch (Exception unused)
		{
			// Any exception while starting the device lookup falls back to this cell's artwork.
			loadArtwork(index, item, width, height);
		}
	}

	final void loadArtwork(int index, @NonNull MediaItem item, int width, int height)
	{
		if (preferSmall)
		{
			// On a cache hit the cell is drawn synchronously through onCellLoaded and no request
			// is issued.
			final DecodedImage cachedImage = ImageManager.getInstance().getCachedImage(item.getArtworkURL(), width, height, 3);
			if (cachedImage != null)
			{
				onCellLoaded(index, cachedImage, null);
				return;
			}
		}

		final ImageRequestOptions options = new ImageRequestOptions();
		options.setQuality(preferSmall ? 5 : 4);
		options.setOrientation(preferSmall ? 0 : 1);

		options.setSampleSize(1);
		options.setCacheEnabled(false);
		options.setKeepAspect(true);

		requestImage(index, item.getArtworkURL(), width, height, options);
	}

	final void requestImage(int index, URL url, int width, int height, ImageRequestOptions options)
	{
		// The request is stored so cancelRequests can reach it, and its callback posts the result
		// to handler.
		pendingRequests[index] = ImageManager.getInstance().load(url, width, height, 2, options, new ImageRequestCallback(this, index));
	}

	final void onCellLoaded(int index, DecodedImage image, Throwable error)
	{
		// Only the first error is kept; later failures still mark their cells FAILED but do not
		// replace it.
		if (error != null && this.error == null)
		{
			this.error = error;
		}

		// A null image, as from a failed load, draws the placeholder in its place.
		if (image != null)
			drawImage(index, image);
		else
			drawPlaceholder(index);

		cellStates[index] = error != null ? CellState.FAILED : CellState.RENDERED;

		boolean finished = true;
		notifyProgress();
		for (CellState state : cellStates)
		{
			if (state == CellState.IDLE)
			{
				finished = false;
				break;
			}
		}

		// After a cancel, the next result finishes the render and reports
		// OperationCanceledException even while other cells are still IDLE.
		if (finished || isCancelled())
		{
			finish();
		}
	}

	private void notifyProgress()
	{
		if (progressListener != null)
		{
			try
			{
				float progress = 0.f;
				for (CellState state : cellStates)
				{
					if (state != CellState.IDLE)
					{
						progress += 1.f;
					}
				}

				// Progress is the fraction of non-IDLE cells, clamped to [0, 1]; for example, 3 of
				// 4 cells done gives 0.75.
				progress = Math.max(Math.min(progress / cellStates.length, 1.f), 0.f);
				progressListener.onProgress(this, progress);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void drawPlaceholder(int index)
	{
		if (placeholder != null)
		{
			// A positive scaled padding turns on the masked offscreen-layer path below.
			final float padding = CollageDrawUtils.multiplyCeil(layout.getPadding(), cellScale);
			final RectF scaledCellRect = new RectF();

			layout.computeCellRect(index, cellRect);
			CollageDrawUtils.scaleRect(cellRect, cellScale);

			scaledCellRect.left = 0.f;
			scaledCellRect.top = 0.f;
			scaledCellRect.right = cellRect.width();
			scaledCellRect.bottom = cellRect.height();

			final int width = (int) cellRect.width();
			final int height = (int) cellRect.height();
			if (width != 0 && height != 0)
			{
				Matrix matrix = new Matrix();
				// Integer division centres the placeholder: a 300x200 cell with a 100x100
				// placeholder gives an offset of (100, 50). A placeholder larger than the cell
				// gets negative offsets and is clipped.
				matrix.postTranslate((width - placeholderWidth) / 2, (height - placeholderHeight) / 2);

				canvas.save();
				canvas.clipRect(cellRect);
				// After clipping in canvas space, drawing uses cell-local coordinates, so the
				// layer, rect and matrices all start at (0, 0).
				canvas.translate(cellRect.left, cellRect.top);

				if (padding > 0.f) canvas.saveLayer(0.f, 0.f, width, height, backgroundPaint, 31);
				canvas.drawRect(scaledCellRect, backgroundPaint);
				canvas.drawBitmap(placeholder.getBitmap(), matrix, backgroundPaint);

				if (padding > 0.f)
				{
					// DST_IN keeps the layer's pixels only where the mask has alpha. The inner
					// restore composites the masked layer, and the outer restore then drops the
					// clip and translation.
					canvas.drawBitmap(CollageDrawUtils.createRoundedMask(width, height, padding), this.matrix, maskPaint);
					canvas.restore();
				}

				canvas.restore();
			}
		}
	}

	private void drawImage(int index, @NonNull DecodedImage image)
	{
		// drawImage follows the same clip, translate, layer and mask steps as drawPlaceholder, but
		// uses a per-image matrix from CollageDrawUtils.
		final Matrix matrix = CollageDrawUtils.createDrawMatrix(image, layout, index, cellScale);
		final float padding = CollageDrawUtils.multiplyCeil(layout.getPadding(), cellScale);

		layout.computeCellRect(index, cellRect);
		CollageDrawUtils.scaleRect(cellRect, cellScale);

		final int width = (int) cellRect.width();
		final int height = (int) cellRect.height();

		if (width != 0 && height != 0)
		{
			canvas.save();
			canvas.clipRect(cellRect);
			canvas.translate(cellRect.left, cellRect.top);

			if (padding > 0.f) canvas.saveLayer(0.f, 0.f, width, height, framePaint, 31);
			canvas.drawBitmap(image.getBitmap(), matrix, framePaint);

			if (padding > 0.f)
			{
				canvas.drawBitmap(CollageDrawUtils.createRoundedMask(width, height, padding), this.matrix, maskPaint);
				canvas.restore();
			}

			canvas.restore();
		}
	}

	/**
	 * Overlays are drawn on every call while the bitmap is kept. The completed flag still limits the listener to one call.
	 * A cancelled render reports a null bitmap with OperationCanceledException, and listener
	 * exceptions are logged and dropped.
	 */
	final void finish()
	{
		if (renderBitmap != null)
			drawOverlays();

		if (completionListener != null && !completed)
		{
			try
			{
				Bitmap collageBitmap;
				Throwable error;
				if (!isCancelled())
				{
					collageBitmap = renderBitmap;
					error = this.error;
				}
				else
				{
					collageBitmap = null;
					// The bitmap and stored error are cleared, so a later finish call skips
					// drawOverlays because renderBitmap is null.
					renderBitmap = null;
					this.error = null;
					error = new OperationCanceledException();
				}

				// completed is set before the call, so a listener that throws or calls back into
				// finish does not receive a second result.
				completed = true;
				completionListener.onCompleted(this, collageBitmap, error);
			}
			catch (Exception e)
			{
				RtLog2.debug("RP-Application", "ignored exception: " + e);
			}
		}

		// Resetting started lets render run again; render rebuilds the bitmap, handler and state
		// arrays, but the cancelled flag stays set.
		started = false;
	}

	public boolean isCancelled()
	{
		synchronized (lock)
		{
			return this.cancelled;
		}
	}

	private void drawOverlays()
	{
		// Overlays come from the collage's border, while the background uses the layout's border.
		// Each overlay is positioned against the whole bitmap and drawn with its own matrix
		// between save and restore.
		for (PhotoCollageOverlay overlay : collage.getBorder().getOverlays())
		{
			final OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
			if (renderer != null)
			{
				renderer.setPosition(renderBitmap.getWidth(), renderBitmap.getHeight());
				canvas.save();
				canvas.concat(renderer.getMatrix());
				renderer.draw(canvas);
				canvas.restore();
			}
		}
	}
}
