/*
 * Computes the image-to-view matrix for a cell and snaps normalized rectangles to pixel bounds.
 * computeMatrix starts from the matrix DecodedImage gives for the layout size and applies the
 * cell's zoom. It then clamps the pan so the zoomed image covers the view, and centers the image
 * along any axis where it is smaller than the view. scaleRect turns the 0–1 bounds from
 * PhotoViewState.computeBounds into pixel edges.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.altarel.IMP.imagemanager.DecodedImage;

final class MatrixHelper {
    // clamps a horizontal position (left) to at least 0 and at most contentWidth - layoutWidth, the upper bound winning
    private static float clampLeft(float left, float contentWidth, int layoutWidth) {
        if (left < 0) left = 0;
        if (left + layoutWidth > contentWidth) left = contentWidth - layoutWidth;

        return left;
    }

    // clamps a vertical position (top) to at least 0 and at most contentHeight - layoutHeight, the upper bound winning
    private static float clampTop(float top, float contentHeight, int layoutHeight) {
        if (top < 0) top = 0;
        if (top + layoutHeight > contentHeight) top = contentHeight - layoutHeight;

        return top;
    }

    public static Matrix computeMatrix(DecodedImage decodedImage, PhotoViewState viewState, int layoutWidth, int layoutHeight) {
        CellData cellData = viewState.getCellData();

        RectF dstRect = new RectF(0.0f, 0.0f, layoutWidth, layoutHeight);
        int dstWidth = (int) dstRect.width();
        int dstHeight = (int) dstRect.height();

        float scaleFactor = cellData.scale;

        Matrix matrix = decodedImage.getScaledMatrix(dstWidth, dstHeight, 1);

        RectF srcRect = new RectF(0.0f, 0.0f, decodedImage.getWidth(), decodedImage.getHeight());
        matrix.mapRect(srcRect);

        float width = srcRect.width();
        float height = srcRect.height();

        width *= scaleFactor;
        height *= scaleFactor;

        float offsetX = cellData.offsetX;
        float offsetY = cellData.offsetY;

        // offsetX and offsetY are the fraction of the zoomed image placed at the view center; e.g.
        // width 2000, dstWidth 1000, offsetX 0.5 gives left 1000 - 500 = 500, inside the clamp
        // range 0..1000, so the final translation is -500.
        float left = (offsetX * width) - (dstWidth / 2);
        float top = (offsetY * height) - (dstHeight / 2);

        // Clamping the position


        left = clampLeft(left, width, dstWidth);
        // When the image is smaller than the view, the clamp yields a negative value, which the
        // centering step below ignores.
        top = clampTop(top, height, dstHeight);

        matrix.postScale(scaleFactor, scaleFactor);

        // Centering on the available area.


        float translationX = width <= dstWidth ? (dstWidth - width) / 2.0f : -left;
        // Smaller-axis example: width 800 in a dstWidth of 1000 is translated by 100, leaving
        // equal gaps on both sides.
        float translationY = height <= dstHeight ? (dstHeight - height) / 2.0f : -top;

        matrix.postTranslate(translationX, translationY);

        return matrix;
    }

    /**
     * Scales the rect in place, then moves edges outward to whole pixels; e.g. left 0.333 and
     * right 0.667 with factor 100 become 33 and 67.
     */
    public static void scaleRect(@NonNull RectF rect, float scaleFactor) {
        rect.top *= scaleFactor;
        rect.left *= scaleFactor;
        rect.right *= scaleFactor;
        rect.bottom *= scaleFactor;

        // map rect to a pixel boundary (overriding original fractional values)
        rect.top = (float) Math.floor((double) rect.top);
        rect.left = (float) Math.floor((double) rect.left);
        rect.right = (float) Math.ceil((double) rect.right);
        rect.bottom = (float) Math.ceil((double) rect.bottom);
    }
}
