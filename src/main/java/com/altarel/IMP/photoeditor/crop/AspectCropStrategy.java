package com.altarel.IMP.photoeditor.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Crop of a fixed aspect ratio (width / height): it starts as the largest such rectangle centred
 * in the image, and dragging an edge or corner resizes it about the opposite side or corner,
 * keeping the ratio, within the image and no smaller than the minimum size.
 */
class AspectCropStrategy extends CropStrategy
{
    private final float aspectRatio;

    AspectCropStrategy(int minSize, float aspectRatio)
    {
        super(minSize);
        this.aspectRatio = aspectRatio;
    }

    @Override
    void onInitialize(Rect cropBounds, Rect imageBounds, Bitmap image)
    {
        super.onInitialize(cropBounds, imageBounds, image);
        fitToImage();
    }

    @Override
    protected void onDragEdge(CropSelectionView.HitEdge edge, float x, float y, float dx, float dy)
    {
        float width = cropBounds.width();
        float height = cropBounds.height();
        float newWidth;
        switch (edge)
        {
            case LEFT: newWidth = width - dx; break;
            case RIGHT: newWidth = width + dx; break;
            case TOP: newWidth = (height - dy) * aspectRatio; break;
            case BOTTOM: newWidth = (height + dy) * aspectRatio; break;
            case TOP_LEFT: newWidth = Math.max(width - dx, (height - dy) * aspectRatio); break;
            case TOP_RIGHT: newWidth = Math.max(width + dx, (height - dy) * aspectRatio); break;
            case BOTTOM_LEFT: newWidth = Math.max(width - dx, (height + dy) * aspectRatio); break;
            case BOTTOM_RIGHT: newWidth = Math.max(width + dx, (height + dy) * aspectRatio); break;
            default: return;
        }
        float minWidth = Math.max(minSize, minSize * aspectRatio);
        newWidth = Math.max(newWidth, minWidth);

        // The side or corner opposite the dragged one stays where it is; a dragged edge grows
        // the other dimension evenly about the centre.
        float anchorX;
        float anchorY;
        float fx;
        float fy;
        switch (edge)
        {
            case LEFT: anchorX = cropBounds.right; fx = 1; anchorY = cropBounds.centerY(); fy = 0.5f; break;
            case RIGHT: anchorX = cropBounds.left; fx = 0; anchorY = cropBounds.centerY(); fy = 0.5f; break;
            case TOP: anchorX = cropBounds.centerX(); fx = 0.5f; anchorY = cropBounds.bottom; fy = 1; break;
            case BOTTOM: anchorX = cropBounds.centerX(); fx = 0.5f; anchorY = cropBounds.top; fy = 0; break;
            case TOP_LEFT: anchorX = cropBounds.right; fx = 1; anchorY = cropBounds.bottom; fy = 1; break;
            case TOP_RIGHT: anchorX = cropBounds.left; fx = 0; anchorY = cropBounds.bottom; fy = 1; break;
            case BOTTOM_LEFT: anchorX = cropBounds.right; fx = 1; anchorY = cropBounds.top; fy = 0; break;
            default: anchorX = cropBounds.left; fx = 0; anchorY = cropBounds.top; fy = 0; break;
        }
        // The largest width that keeps the rectangle inside the image from this anchor.
        float maxWidth = Float.MAX_VALUE;
        if (fx > 0) maxWidth = Math.min(maxWidth, (anchorX - imageBounds.left) / fx);
        if (fx < 1) maxWidth = Math.min(maxWidth, (imageBounds.right - anchorX) / (1 - fx));
        if (fy > 0) maxWidth = Math.min(maxWidth, (anchorY - imageBounds.top) / fy * aspectRatio);
        if (fy < 1) maxWidth = Math.min(maxWidth, (imageBounds.bottom - anchorY) / (1 - fy) * aspectRatio);
        newWidth = Math.min(newWidth, maxWidth);
        float newHeight = newWidth / aspectRatio;
        cropBounds.left = anchorX - fx * newWidth;
        cropBounds.right = cropBounds.left + newWidth;
        cropBounds.top = anchorY - fy * newHeight;
        cropBounds.bottom = cropBounds.top + newHeight;
    }

    @Override
    protected void computeCropRect()
    {
        fitToImage();
        if (listener != null)
        {
            listener.onCropChanged(cropBounds);
        }
    }

    private void fitToImage()
    {
        float width = imageBounds.width();
        float height = width / aspectRatio;
        if (height > imageBounds.height())
        {
            height = imageBounds.height();
            width = height * aspectRatio;
        }
        float left = imageBounds.exactCenterX() - width / 2;
        float top = imageBounds.exactCenterY() - height / 2;
        cropBounds.set(left, top, left + width, top + height);
    }
}
