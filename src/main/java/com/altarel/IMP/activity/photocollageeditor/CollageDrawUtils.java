package com.altarel.IMP.activity.photocollageeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import app.media4.IpaCode;

import com.altarel.IMP.imagemanager.DecodedImage;

final class CollageDrawUtils
{
    /**
     * Rounds up, so a fractional product never loses a pixel: 0.021 * 500 = 10.5 gives 11.
     */
    public static float multiplyCeil(float value, float multiplier)
    {
        return (float)Math.ceil(value * multiplier);
    }

    /**
     * Keeps the crop window inside the scaled bitmap: lower bound first, then upper. With
     * scaledWidth 300 and cellWidth 200, an offset of 150 becomes 100. If the bitmap is narrower
     * than the cell, the result is negative, and createDrawMatrix centers instead of using it.
     */
    private static float clampOffsetX(float offsetX, float scaledWidth, int cellWidth)
    {
        if (offsetX < 0)
            offsetX = 0;

        return (offsetX + cellWidth > scaledWidth) ? scaledWidth - cellWidth : offsetX;
    }

    private static float clampOffsetY(float offsetY, float scaledHeight, int cellHeight)
    {
        if (offsetY < 0)
            offsetY = 0;

        return (offsetY + cellHeight > scaledHeight) ? scaledHeight - cellHeight : offsetY;
    }

    /**
     * Creates a Bitmap to be used as mask for rounded corners.
     *
     * @param width Mask width
     * @param height Mask height
     * @param roundRadius Corner radius
     * @return Mask Bitmap suitable for {@code PorterDuff.Mode.DST_IN} blending
     */
    @NonNull
    public static Bitmap createRoundedMask(int width, int height, float roundRadius)
    {
        // A new ARGB_8888 bitmap starts fully transparent, so only the rounded rect becomes
        // opaque. Under DST_IN, that area keeps the image and the corners drop out.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, width, height), roundRadius, roundRadius, paint);
        return bitmap;
    }

    /**
     * Creates a Matrix for drawing a cell's bitmap
     *
     * @param image Image DecodedImage
     * @param collage Collage structure
     * @param index Cell's index
     * @param collageWidth Collage width in pixels
     *
     * @return Matrix for drawing bitmap
     */
    public static Matrix createDrawMatrix(DecodedImage image, PhotoCollageLayout collage, int index, float collageWidth)
    {
        // Uses the same scaleRect snapping as the drag shadow's bounds, so the matrix and the clip
        // agree on cell size.
        RectF cellBounds = new RectF();
        PhotoCollageCell cell = collage.getCell(index);

        collage.computeCellRect(index, cellBounds);
        CollageDrawUtils.scaleRect(cellBounds, collageWidth);

        int cellWidth = (int)cellBounds.width();
        int cellHeight = (int)cellBounds.height();
        float scale = cell.scale;

        // Bitmap bounds after fitting the image into the cell
        Matrix matrix = image.getScaledMatrix(cellWidth, cellHeight, 2);
        // Measured before postScale, so this is the fitted size alone; cell.scale is applied on
        // top of it below.
        RectF bitmapBounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        matrix.mapRect(bitmapBounds);

        float bitmapWidth = bitmapBounds.width();
        float bitmapHeight = bitmapBounds.height();

        float scaledWidth = bitmapWidth * scale;
        float scaledHeight = bitmapHeight * scale;

        float pivotX = cell.pivotX;
        float pivotY = cell.pivotY;

        // The pivot is a fraction of the scaled bitmap placed at the cell center. With scaledWidth
        // 400, pivotX 0.5 and cellWidth 200, the offset is 100 and the bitmap shifts left by 100.
        float offsetX = scaledWidth * pivotX - cellWidth / 2;
        float offsetY = scaledHeight * pivotY - cellHeight / 2;

        offsetX = CollageDrawUtils.clampOffsetX(offsetX, scaledWidth, cellWidth);
        offsetY = CollageDrawUtils.clampOffsetY(offsetY, scaledHeight, cellHeight);

        // postScale and postTranslate run after the fit mapping, so the zoom and shift act in cell
        // pixels.
        matrix.postScale(scale, scale);

        // An axis that is no larger than the cell is centered and ignores the pivot. A larger axis
        // is shifted by the clamped offset.
        matrix.postTranslate(
            scaledWidth <= cellWidth ? ((cellWidth - scaledWidth) / 2) : -offsetX,
            scaledHeight <= cellHeight ? ((cellHeight - scaledHeight) / 2) : -offsetY);

        return matrix;
    }

    @NonNull
    public static Paint createTexturePaint(@NonNull IpaCode ipaCode, @NonNull Resources resources)
    {
        // Decode texture and create paint
        Bitmap texture = BitmapFactory.decodeResource(resources, ipaCode.getCode());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // REPEAT on both axes tiles the texture over any filled area, whatever its size.
        paint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        return paint;
    }

    /**
     * Scales and snaps rect to integer coordinates
     */
    public static void scaleRect(@NonNull RectF rect, float multiplier)
    {
        rect.top *= multiplier;
        rect.left *= multiplier;
        rect.right *= multiplier;
        rect.bottom *= multiplier;

        // Snap rect outwards to integer coordinates
        rect.top = (float) Math.floor(rect.top);
        rect.left = (float) Math.floor(rect.left);
        rect.right = (float) Math.ceil(rect.right);
        rect.bottom = (float) Math.ceil(rect.bottom);
    }
}
