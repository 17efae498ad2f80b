package com.altarel.IMP.photoeditor.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import app.resources.ColorIds;

/**
 * Draws the selection overlay and handles
 */
class CropSelectionView extends View implements CropStrategy.CropChangeListener
{
    public interface SelectionListener
    {
        public void onSelectionChanged();
    }

    /**
     * Half the handle size, so each handle is centred on the selection edge it grabs.
     */
    private int cornerOffset;

    private int cornerSize;

    /**
     * The rectangle of the view, filled with the overlay.
     */
    private final RectF viewBounds = new RectF();

    /**
     * The cropping strategy that owns the selection bounds.
     */
    private CropStrategy strategy;

    /**
     * The selection listener, gets notified when the selection rect changes.
     * Held through a weak reference.
     */
    private WeakReference<SelectionListener> selectionListener;

    /**
     * The paint to fill the entire view with a dark overlay.
     */
    private Paint overlayPaint;

    /**
     * The paint used to clear out the overlay and punch the selection rectangle through
     */
    private Paint clearPaint;
    
    private Paint cornerPaint;

    /**
     * The selection border paint
     */
    private Paint borderPaint;

    /**
     * The selection cached bounds.
     */
    private final RectF selectionRect = new RectF();
    /**
     * A fixed 55x55 px square, not scaled by density.
     */
    private final RectF cornerRect = new RectF();

    private final RectF topLeftHandle = new RectF();
    private final RectF topRightHandle = new RectF();
    private final RectF bottomLeftHandle = new RectF();
    private final RectF bottomRightHandle = new RectF();
    private final RectF topHandle = new RectF();
    private final RectF bottomHandle = new RectF();
    private final RectF leftHandle = new RectF();
    private final RectF rightHandle = new RectF();
    private final RectF centerHandle = new RectF();

    private final Paint basePaint = new Paint();
    private boolean handlesValid;

    public CropSelectionView(Context context)
    {
        super(context);
        initPaints();
    }

    /**
     * Releases references to the current strategy view, so the view may be safely reused if needed.
     */
    private void releaseStrategy()
    {
        // Clearing the listener stops a detached view from receiving crop changes.
        if (strategy != null)
        {
            strategy.setChangeListener(null);
            strategy = null;
        }
    }

    private void drawCorners(Canvas canvas)
    {
        // Each corner square sticks out 7 px past its corner. The hole cleared later in onDraw
        // erases the part inside the selection, leaving a 7 px L outside each corner.
        float scratchOffset = 7;

        canvas.save();

        canvas.translate(selectionRect.left - scratchOffset, selectionRect.top - scratchOffset);
        canvas.drawRect(cornerRect, cornerPaint);

        canvas.restore();
        canvas.save();

        canvas.translate(selectionRect.right - cornerRect.width() + scratchOffset, selectionRect.top - scratchOffset);
        canvas.drawRect(cornerRect, cornerPaint);

        canvas.restore();
        canvas.save();

        canvas.translate(selectionRect.left - scratchOffset, selectionRect.bottom - cornerRect.width() + scratchOffset);
        canvas.drawRect(cornerRect, cornerPaint);

        canvas.restore();
        canvas.save();

        canvas.translate(selectionRect.right - cornerRect.width() + scratchOffset, selectionRect.bottom - cornerRect.width() + scratchOffset);
        canvas.drawRect(cornerRect, cornerPaint);

        canvas.restore();
    }
    
    private void initPaints()
    {
        // Drawing into its own layer lets the CLEAR paint make the selection transparent within
        // this view rather than below it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(Color.TRANSPARENT);

        Resources resources = getResources();

        // For example, 50 dp at density 3 gives 150 px handles with a 75 px offset.
        cornerSize = (int)(CORNER_SIZE_DP * resources.getDisplayMetrics().density);
        cornerOffset = cornerSize / 2;

        overlayPaint = new Paint();
        overlayPaint.setColor(resources.getColor(ColorIds.cropOverlay));

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setStrokeWidth(2);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(Color.WHITE);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(3);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        
        cornerRect.set(0, 0, 55, 55);
    }

    /**
     * Sets the selection rectangle that will be punched out of the overlay
     */
    private void setCropRect(RectF value)
    {
        selectionRect.set(value);
        invalidateCache();
        updateHandleRects();
    }

    /**
     * Marks the cached handle rectangles as stale and redraws the view.
     */
    private void invalidateCache()
    {
        handlesValid = false;
        invalidate();
    }

    /**
     * Builds a 3x3 grid of hit rects around the selection. With a selection spanning 100..400 and
     * 100 px handles, l is 50 and r is 350, so the top row is 50..150, 150..350 and 350..450. When
     * the selection is narrower than one handle, the centre and edge rects invert and contain no
     * point.
     */
    private void updateHandleRects()
    {
        float l = selectionRect.left - cornerOffset;
        float t = selectionRect.top - cornerOffset;
        float r = selectionRect.right - cornerOffset;
        float b = selectionRect.bottom - cornerOffset;

        // Set the rectangles for each of the corner/edge handles; handles and corners overlap.

        // Center-square is to move the selection around.

        topLeftHandle.set(l, t, l + cornerSize, t + cornerSize);
        topHandle.set(topLeftHandle.right, t, r, t + cornerSize);
        topRightHandle.set(r, t, r + cornerSize, t + cornerSize);

        leftHandle.set(l, topLeftHandle.bottom, l + cornerSize, b);
        rightHandle.set(r, topHandle.bottom, r + cornerSize, b);

        bottomLeftHandle.set(l, b, l + cornerSize, b + cornerSize);
        bottomHandle.set(bottomLeftHandle.right, b, r, b + cornerSize);
        bottomRightHandle.set(r, b, r + cornerSize, b + cornerSize);

        centerHandle.set(topLeftHandle.right, topLeftHandle.bottom, bottomRightHandle.left, bottomRightHandle.top);

        handlesValid = true;
    }

    @Override
    public void onCropChanged(RectF bounds)
    {
        // The listener is notified before selectionRect is updated, so it must read the bounds
        // from the strategy.
        SelectionListener listener = selectionListener != null ? selectionListener.get() : null;

        if (listener != null)
        {
            listener.onSelectionChanged();
        }

        setCropRect(bounds);
    }

    public enum HitEdge
    {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        CENTER,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        NONE
    }

    /**
     * The centre is tested first, then corners, then edges; where rects touch, RectF.contains
     * assigns the shared edge to the right or lower rect.
     */
    public HitEdge getHitEdge(float x, float y)
    {
        if (centerHandle.contains(x, y))
        {
            return HitEdge.CENTER;
        }
        else
        {
            if (topLeftHandle.contains(x, y))
            {
                return HitEdge.TOP_LEFT;
            }
            else if (bottomLeftHandle.contains(x, y))
            {
                return HitEdge.BOTTOM_LEFT;
            }
            else if (topRightHandle.contains(x, y))
            {
                return HitEdge.TOP_RIGHT;
            }
            else if (bottomRightHandle.contains(x, y))
            {
                return HitEdge.BOTTOM_RIGHT;
            }
            else if (leftHandle.contains(x, y))
            {
                return HitEdge.LEFT;
            }
            else if (topHandle.contains(x, y))
            {
                return HitEdge.TOP;
            }
            else if (rightHandle.contains(x, y))
            {
                return HitEdge.RIGHT;
            }
            else if (bottomHandle.contains(x, y))
            {
                return HitEdge.BOTTOM;
            }
        }
        return HitEdge.NONE;
    }

    public void setSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListener = new WeakReference<SelectionListener>(selectionListener);
    }

    public void setStrategy(@NonNull CropStrategy anotherStrategy)
    {
        // Put the new strategy in place
        this.strategy = anotherStrategy;
        // If the strategy is not ready, the previous selection is drawn until the first
        // onCropChanged.
        strategy.setChangeListener(this);

        // Set the crop rect for drawing the correct shape in onDraw()
        if (strategy.isReady())
        {
            setCropRect(strategy.getCropBounds());
        }
    }

    /**
     * Sends an event to the crop model to move or resize the selection, depending on the edge.
     *
     * @return true if the crop selection was moved without hitting the bounds of the image, false if the motion
     *          has hit the bounds of the image or the selection was resized.
     */
    public boolean moveSelection(HitEdge hitEdge, float x, float y, float dx, float dy)
    {
        // Returns false for NONE and for every resize; only an unclamped centre move returns true.
        boolean moved = false;

        if (hitEdge != HitEdge.NONE)
        {
            // Negate the values here to accommodate the drag taking us in the opposite direction as the delta
            if (hitEdge == HitEdge.CENTER)
            {
                // Moving the entire selection rect
                moved = strategy.moveCrop(hitEdge, x, y, -dx, -dy);
            }
            else
            {
                // Resizing the rect
                strategy.resizeCrop(hitEdge, x, y, -dx, -dy);
            }
        }

        return moved;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        releaseStrategy();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!handlesValid)
        {
            updateHandleRects();
        }

        // Draw the overlay and punch a hole out of it with the selection rect.
        canvas.drawRect(viewBounds, overlayPaint);
        drawCorners(canvas); 
        canvas.drawRect(selectionRect, clearPaint);
        canvas.drawRect(selectionRect, borderPaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed)
        {
            // Kept in local coordinates, minus padding, and only recomputed when the layout
            // changes.
            viewBounds.set(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());

            updateHandleRects();
        }
    }

    private final static int CORNER_SIZE_DP = 50;
}
