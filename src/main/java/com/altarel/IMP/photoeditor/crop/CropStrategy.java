package com.altarel.IMP.photoeditor.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Base class and interface definition for the image cropping strategies.
 *
 * Each strategy needs to handle the selection view resizing the crop shape, as well as dragging the crop shape
 * along the image canvas.  Each strategy is setup into two phases: 1) initialization, and 2) layout.
 * Each strategy does its setup work after the image canvas has finished laying out.  Then as the user
 * interacts with the strategy, it resizes and moves the crop shape.
 */
abstract class CropStrategy
{
    public interface CropChangeListener
    {
        void onCropChanged(RectF bounds);
    }

    /**
     * Minimum size of the crop rectangle.
     */
    final int minSize;

    /**
     * The current cropping bounds, as adjusted by the strategy.
     */
    final RectF cropBounds = new RectF();

    /**
     * The bounds of the image.  This is a hard limit on where the cropping bounds can be moved.
     */
    final Rect imageBounds = new Rect();

    /**
     * Whatever view class is doing the drawing/layout needs to set the change listener.
     */
    protected CropChangeListener listener;

    /**
     * Set by onInitialize. A subclass that overrides it without calling super stays not ready, and
     * its selection is never drawn.
     */
    protected boolean ready = false;
    CropStrategy(int minSize)
    {
        this.minSize = minSize;
    }

    /**
     * Callback for when this strategy is no longer needed.
     * It should only be used to release any resources associated with the strategy.
     */
    public void onDetach()
    {
        // Nothing to do in the base class.
    }

    /**
     * Sets the initial cropping bounds and image bounds.
     * This should delegate out to the {@link #onInitialize(android.graphics.Rect, android.graphics.Rect, android.graphics.Bitmap)} method.
     */
    public final void setup(Rect cropBounds, Rect imageBounds, Bitmap image)
    {
        // The rects are copied, and the fields are filled before onInitialize runs so subclasses
        // can read them there.
        this.cropBounds.set(cropBounds);
        this.imageBounds.set(imageBounds);
        onInitialize(cropBounds, imageBounds, image);
    }

    /**
     * Sets the callback used by this crop strategy when the bounds change.
     */
    public final void setChangeListener(CropChangeListener listener)
    {
        this.listener = listener;
    }

    void onInitialize(Rect cropBounds, Rect imageBounds, Bitmap image)
    {
        ready = true;
    }

    /**
     * Called when this strategy moves/resizes the crop rectangle.
     * Since this is called during a touch event handler, it must be lightweight or it will cause sluggish behavior.
     * This should delegate out to the {@link #onDragEdge(CropSelectionView.HitEdge, float, float, float, float)} method.
     */
    public final void resizeCrop(CropSelectionView.HitEdge edge, float x, float y, float dx, float dy)
    {
        onDragEdge(edge, x, y, dx, dy);
        if (listener != null)
        {
            // The live cropBounds instance is passed, so listeners must copy it rather than keep
            // it.
            listener.onCropChanged(cropBounds);
        }
    }

    protected abstract void onDragEdge(CropSelectionView.HitEdge edge, float x, float y, float dx, float dy);

    /**
     * Updates the image bounds and recomputes the crop rectangle.
     */
    public final void setImageBounds(Rect imageBounds)
    {
        this.imageBounds.set(imageBounds);
        // Does not notify the listener itself; that is up to computeCropRect.
        computeCropRect();
    }

    protected abstract void computeCropRect();

    public final boolean isReady()
    {
        return ready;
    }

    /**
     * Returns the internal rect, so any change to it changes this strategy's crop.
     */
    public final RectF getCropBounds()
    {
        return cropBounds;
    }

    /**
     * Move the crop bounds, keeping them inside the image bounds.
     *
     * @return false if the bounds had to be clamped to the image.
     */
    public boolean moveCrop(CropSelectionView.HitEdge edge, float x, float y, float dx, float dy)
    {
        boolean moved = applyOffset(edge, x, y, dx, dy);

        // The listener is notified even when the move was clamped.
        if (listener != null)
        {
            listener.onCropChanged(cropBounds);
        }

        return moved;
    }

    /**
     * Width and height are kept. Left and top are clamped first, then right and bottom. With image
     * 0..500, width 100, left 450 and dx 20, right would be 570, so it is pulled back to 500, left
     * becomes 400, and the result is false. A crop wider than the image ends up aligned to the
     * right edge.
     */
    private boolean applyOffset(CropSelectionView.HitEdge edge, float x, float y, float dx, float dy)
    {
        boolean shifted = false;
        float width = cropBounds.width();
        float height = cropBounds.height();

        // Translate the bounds by delta x/y
        cropBounds.left = cropBounds.left + dx; // Do this "left = left op" so the intent is more explicit
        cropBounds.top = cropBounds.top + dy;

        if (cropBounds.left < imageBounds.left)
        {
            cropBounds.left = imageBounds.left;
            shifted = true;
        }

        if (cropBounds.top < imageBounds.top)
        {
            cropBounds.top = imageBounds.top;
            shifted = true;
        }

        cropBounds.right = cropBounds.left + width;
        cropBounds.bottom = cropBounds.top + height;

        if (cropBounds.right > imageBounds.right)
        {
            cropBounds.right = imageBounds.right;
            cropBounds.left = cropBounds.right - width;
            shifted = true;
        }

        if (cropBounds.bottom > imageBounds.bottom)
        {
            cropBounds.bottom = imageBounds.bottom;
            cropBounds.top = cropBounds.bottom - height;
            shifted = true;
        }

        return !shifted;
    }
}
