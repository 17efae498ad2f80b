package com.altarel.IMP.photoeditor.crop;

import android.graphics.RectF;

/**
 * Crop of any shape: a dragged edge or corner moves on its own, within the image and no smaller
 * than the minimum size.
 */
class FreeCropStrategy extends CropStrategy
{
    FreeCropStrategy(int minSize)
    {
        super(minSize);
    }

    @Override
    protected void onDragEdge(CropSelectionView.HitEdge edge, float x, float y, float dx, float dy)
    {
        boolean left = edge == CropSelectionView.HitEdge.LEFT || edge == CropSelectionView.HitEdge.TOP_LEFT || edge == CropSelectionView.HitEdge.BOTTOM_LEFT;
        boolean right = edge == CropSelectionView.HitEdge.RIGHT || edge == CropSelectionView.HitEdge.TOP_RIGHT || edge == CropSelectionView.HitEdge.BOTTOM_RIGHT;
        boolean top = edge == CropSelectionView.HitEdge.TOP || edge == CropSelectionView.HitEdge.TOP_LEFT || edge == CropSelectionView.HitEdge.TOP_RIGHT;
        boolean bottom = edge == CropSelectionView.HitEdge.BOTTOM || edge == CropSelectionView.HitEdge.BOTTOM_LEFT || edge == CropSelectionView.HitEdge.BOTTOM_RIGHT;
        if (left)
        {
            cropBounds.left = Math.max(imageBounds.left, Math.min(cropBounds.left + dx, cropBounds.right - minSize));
        }
        if (right)
        {
            cropBounds.right = Math.min(imageBounds.right, Math.max(cropBounds.right + dx, cropBounds.left + minSize));
        }
        if (top)
        {
            cropBounds.top = Math.max(imageBounds.top, Math.min(cropBounds.top + dy, cropBounds.bottom - minSize));
        }
        if (bottom)
        {
            cropBounds.bottom = Math.min(imageBounds.bottom, Math.max(cropBounds.bottom + dy, cropBounds.top + minSize));
        }
    }

    /**
     * Keeps the part of the crop that lies in the new image bounds, or the whole image when none
     * does.
     */
    @Override
    protected void computeCropRect()
    {
        RectF image = new RectF(imageBounds);
        if (!cropBounds.intersect(image))
        {
            cropBounds.set(image);
        }
        if (listener != null)
        {
            listener.onCropChanged(cropBounds);
        }
    }
}
