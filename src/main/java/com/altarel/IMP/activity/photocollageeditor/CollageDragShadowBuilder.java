/*
 * Builds the drag shadow for one collage cell. The constructor takes the cell's rect from the
 * layout, scales it to pixels by the collage width and moves it to the origin, once.
 * onProvideShadowMetrics sizes the shadow from that rect and sets the touch point from its centre
 * plus the given offsets. onDrawShadow clips to the same rect and draws the image with the matrix
 * CollageDrawUtils builds for that cell. It rounds the corners with a mask when the padding gives
 * a positive radius.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.altarel.IMP.imagemanager.DecodedImage;

/**
 * Subclass of {@link android.view.View.DragShadowBuilder} which
 * draws a collage cell image with custom dimensions and offsets
 */
final class CollageDragShadowBuilder extends View.DragShadowBuilder
{
    private DecodedImage image;
    private PhotoCollageLayout collage;
    private int index; // Source cell index in collage
    private float collageWidth;
    /**
     * Shared by the shadow size and the drawing clip, so the two always agree.
     */
    private RectF bounds; // Cell bounds, scaled and moved to origin

    /**
     * Added to the shadow's centre to form the touch point, so the finger keeps its place on the
     * cell.
     */
    private int offsetX; // Offsets from event's touch coordinates
    private int offsetY;

    public CollageDragShadowBuilder(PhotoCollageView view, PhotoCollageLayout collage, int sCellIndex, int aOffsetX, int aOffsetY)
    {
        this.image = view.getCellView(sCellIndex).getImage();
        this.collage = collage;
        this.index = sCellIndex;
        this.collageWidth = view.getCollageWidth();

        this.offsetX = aOffsetX;
        this.offsetY = aOffsetY;

        // Pre-compute bounds
        this.bounds = new RectF();
        this.collage.computeCellRect(this.index, this.bounds);
        // scaleRect snaps outward to whole pixels, e.g. left 0.25, right 0.5 at width 1000 gives
        // 250..500, a 250 px wide shadow.
        CollageDrawUtils.scaleRect(this.bounds, this.collageWidth);
        // The shadow canvas starts at 0,0, so the cell's position in the collage is dropped.
        this.bounds.offsetTo(0.f, 0.f);
    }

    @Override
    public void onDrawShadow(Canvas canvas)
    {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Matrix matrix = CollageDrawUtils.createDrawMatrix(this.image, this.collage, this.index, this.collageWidth);
        int cellWidth = (int)bounds.width();
        int cellHeight = (int)bounds.height();
        // Radius is ceil(padding * collageWidth), e.g. padding 0.01 at width 1000 gives 10 px.
        float roundRadius = CollageDrawUtils.multiplyCeil(this.collage.getPadding(), this.collageWidth);

        // An empty cell draws nothing, and createRoundedMask could not create a zero-sized bitmap.
        if (cellWidth <= 0 || cellHeight <= 0)
            return;

        canvas.save();
        canvas.clipRect(bounds);
        // The matrix already maps the image into cell-local coordinates, so it lines up with the
        // origin-based bounds.
        canvas.drawBitmap(this.image.getBitmap(), matrix, paint);

        if (roundRadius > 0)
        {
            Paint maskPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps drawn pixels only where the cell-sized mask is opaque, which cuts the
            // corners away.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Bitmap mask = CollageDrawUtils.createRoundedMask(cellWidth, cellHeight, roundRadius);
            canvas.drawBitmap(mask, new Matrix(), maskPaint);
        }

        // Restore canvas clip rect
        canvas.restore();
    }

    @Override
    public void onProvideShadowMetrics (Point aShadowSize, Point aShadowTouchPoint)
    {
        aShadowSize.set((int)this.bounds.width(), (int)this.bounds.height());
        // E.g. a 250x200 shadow with offsets (10, -5) puts the touch point at (135, 95).
        aShadowTouchPoint.set(aShadowSize.x / 2 + this.offsetX, aShadowSize.y / 2 + this.offsetY);
    }
}
