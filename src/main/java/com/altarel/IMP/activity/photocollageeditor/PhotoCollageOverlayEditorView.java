/*
 * Draws a handle near the bottom of the view and a stack of overlay renderers over a content
 * rectangle, and finds which overlay lies under a touch point. reloadItems builds the renderers
 * from an OverlayList and keeps them in list order, so later items draw on top and are hit-tested
 * first. rotateOverlay, moveOverlay and scaleOverlay change the overlay model and then call
 * invalidateOverlay, which refreshes the renderer's matrix and the overflow feedback. Content
 * bounds come from setContentBounds, which is also the only place the handle's placement is
 * recomputed.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.resources.DrawableIds;

import java.util.ArrayList;
import java.util.List;

public final class PhotoCollageOverlayEditorView extends View {
    private OverlayList layout;
    private List<OverlayRenderer> items = new ArrayList<>(0);
    private final float[] cornerPoints = new float[8];
    private final float[] pointBuffer = new float[2];
    private final int[] screenLocation = new int[2];
    private Drawable handleDrawable;
    private int handleWidth;
    private int handleHeight;
    private int centerX;
    private int centerY;
    private final Rect touchRect;
    private final int bottomMargin;
    /**
     * Handle scale applied by onDraw about (centerX, centerY); updateItemScale resets it to 1 when
     * there is no overflow.
     */
    private float scale;
    private int contentLeft;
    private int contentTop;
    private int contentRight;
    private int contentBottom;
    private final int hitSlop;
    private final int centerHitSlop;
    private int probeSize;
    private Bitmap probeBitmap;
    private Canvas probeCanvas;

    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        handleDrawable = ContextCompat.getDrawable(context, DrawableIds.HANDLE);
        handleWidth = handleDrawable.getIntrinsicWidth();
        handleHeight = handleDrawable.getIntrinsicHeight();
        touchRect = new Rect();

        // Margins, slops and the probe size are given in dp and converted to pixels for the
        // display density.
        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        scale = 1.0f;

        hitSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        centerHitSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        probeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Scratch bitmap reused by findOverlayAt for pixel-accurate hit tests; ARGB_8888 keeps the
        // alpha channel that hasOpaquePixel reads.
        probeBitmap = Bitmap.createBitmap(probeSize, probeSize, Bitmap.Config.ARGB_8888);
        probeCanvas = new Canvas(probeBitmap);
    }

    // How far the overlay's position lies outside its allowed range along its main axis.
    private float overflowDistance(@NonNull PhotoCollageOverlay overlay) {
        // Locked overlays report no overflow, so updateItemScale keeps them at normal scale.
        if (overlay.isLocked()) {
            return 0.0f;
        }

        float p;
        float min;
        float max;
        // The allowed range is the unit interval widened by half the overlay's scale on each side.
        // For example, scaleY 0.4 gives min -0.2 and max 1.2, so y -0.5 yields 0.3 and y 0.5
        // yields -0.7; a negative result means inside.
        if (!overlay.isHorizontal()) {
            p = overlay.getY();
            min = -overlay.getScaleY() / 2.0f;
            max = overlay.getScaleY() / 2.0f + 1.0f;
            if (p < 0.0f) {
                return min - p;
            }
        } else {
            p = overlay.getX();
            min = -overlay.getScaleX() / 2.0f;
            max = overlay.getScaleX() / 2.0f + 1.0f;
            if (p < 0.0f) {
                return min - p;
            }
        }
        return p - max;
    }

    private void drawItemsInRegion(@NonNull Canvas canvas, int left, int top, int right, int bottom, int a) {
        // Bands with no area are skipped; onDraw passes such bands when the content touches the
        // padding.
        if (left >= right || top >= bottom) {
            return;
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);

        // Item matrices are in content-local coordinates, so the canvas is shifted to the content
        // origin before they are applied.
        canvas.translate(contentLeft, contentTop);
        for (OverlayRenderer item : items) {
            Matrix matrix = item.getMatrix();
            canvas.save();
            canvas.concat(matrix);
            item.setAlpha(a);
            item.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    private void updateItemScale(@NonNull OverlayRenderer item) {
        PhotoCollageOverlay overlay = item.getOverlay();
        float d = overflowDistance(overlay);
        if (d > 0.0f) {
            // The handle scale moves from 1.2 at tiny overflow toward 1 at d = 1; for example, d =
            // 0.5 gives 1.1.
            scale = 1.2f * (1.0f - d) + 1.0f * d;
            // The item shrinks quickly with overflow: d = 0.05 gives p = 0.5, which is half the
            // larger overlay scale, and any d of 0.1 or more gives size 0.
            float p = Math.min(1.0f, d * 10.0f);
            item.setScale(Math.max(overlay.getScaleX(), overlay.getScaleY()) * (1.0f - p));
        } else {
            scale = 1.0f;
            item.setScale(-1.0f);
        }
    }

    /**
     * Scans the whole size by size square and stops at the first pixel with nonzero alpha.
     */
    private boolean hasOpaquePixel(@NonNull Bitmap bitmap, int size) {
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    private OverlayRenderer findItem(@NonNull PhotoCollageOverlay overlay) {
        for (OverlayRenderer item : items) {
            if (overlay == item.getOverlay()) {
                return item;
            }
        }
        // Callers must pass an overlay that has a renderer in items; otherwise this fails with an
        // AssertionError.
        throw new AssertionError();
    }

    private void updateItemBounds() {
        for (OverlayRenderer item : items) {
            // Every renderer gets the content size, clamped at 0 if the bounds are inverted.
            item.setPosition(Math.max(contentRight - contentLeft, 0), Math.max(contentBottom - contentTop, 0));
        }
    }

    public PhotoCollageOverlay getOverlayAt(int x, int y) {
        // Converts screen coordinates to view-local ones before the hit test, which then uses the
        // smaller slop.
        getLocationOnScreen(screenLocation);
        x -= screenLocation[0];
        y -= screenLocation[1];
        return findOverlayAt(x, y, hitSlop);
    }

    public PhotoCollageOverlay findOverlayAt(int x, int y, int slop) {
        x -= contentLeft;
        y -= contentTop;

        // Walks from the last item to the first, so the topmost drawn overlay wins when several
        // overlap.
        for (int i = items.size() - 1; i >= 0; --i) {
            OverlayRenderer item = items.get(i);
            // The inverse matrix maps the content-local point into the item's own space, where its
            // box spans 0 to contentWidth by 0 to contentHeight.
            Matrix matrix = item.getInverseMatrix();

            pointBuffer[0] = x;
            pointBuffer[1] = y;
            matrix.mapPoints(pointBuffer);

            float px = pointBuffer[0];
            float py = pointBuffer[1];
            float left = -slop;
            float top = -slop;
            float right = item.getContentWidth() + slop;
            float bottom = item.getContentHeight() + slop;

            // The box test widens each side by slop; with a 100 by 50 item and slop 4, px must lie
            // strictly between -4 and 104.
            if (px > left && py > top && px < right && py < bottom) {
                // Render the item around the touch point into a small bitmap and test for visible pixels.
                probeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                probeCanvas.save();
                // Because px and py are already item-local, the item is drawn without its matrix,
                // shifted so that the touch point lands at the probe's center.
                probeCanvas.translate(
                        -px + probeSize / 2,
                        -py + probeSize / 2);
                item.draw(probeCanvas);
                probeCanvas.restore();

                if (hasOpaquePixel(probeBitmap, probeSize)) {
                    return item.getOverlay();
                }
            }
        }
        // Null when no item has a visible pixel near the point.
        return null;
    }

    public PhotoCollageOverlay findOverlayAtCenter(int left, int top, int right, int bottom) {
        // Tests the center of the given screen rectangle with the wider center slop.
        int x = (left + right) / 2;
        int y = (top + bottom) / 2;
        getLocationOnScreen(screenLocation);
        x -= screenLocation[0];
        y -= screenLocation[1];
        return findOverlayAt(x, y, centerHitSlop);
    }

    protected void updateLayoutBounds() {
        int left = getPaddingLeft();
        int right = getPaddingLeft() + Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int top = getPaddingTop();
        int bottom = getPaddingTop() + Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

        // The handle is centered horizontally in the padded area, and its bottom sits bottomMargin
        // above the padded bottom; for example, a 0 to 1000 area with handleWidth 100 gives left
        // 450 and right 550.
        left = left + (right - left - handleWidth) / 2;
        right = left + handleWidth;
        top = top + bottom - top - handleHeight - bottomMargin;
        bottom = top + handleHeight;

        handleDrawable.setBounds(left, top, right, bottom);
        touchRect.set((int) Math.floor(left * 1.2f), (int) Math.floor(top * 1.2f), (int) Math.ceil(right * 1.2f), (int) Math.ceil(bottom * 1.2f));

        // The handle center is the pivot that onDraw uses for the scale.
        centerX = left + handleWidth / 2;
        centerY = top + handleHeight / 2;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content plays no part in the size; only the suggested minimum and the parent's spec
        // decide it.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // There are no children to place, so layout only triggers a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = Math.max(getWidth() - getPaddingRight(), left);
        int top = getPaddingTop();
        int bottom = Math.max(getHeight() - getPaddingBottom(), top);

        canvas.save();
        canvas.scale(scale, scale, centerX, centerY);
        handleDrawable.draw(canvas);
        canvas.restore();

        // Parts outside the content bounds are drawn faded, the content area fully opaque.
        drawItemsInRegion(canvas, left, top, right, contentTop, 100);
        drawItemsInRegion(canvas, left, contentTop, contentLeft, contentBottom, 100);
        drawItemsInRegion(canvas, contentRight, contentTop, right, contentBottom, 100);
        drawItemsInRegion(canvas, left, contentBottom, right, bottom, 100);
        drawItemsInRegion(canvas, contentLeft, contentTop, contentRight, contentBottom, 255);
    }

    public void setLayout(OverlayList layout) {
        this.layout = layout;
        reloadItems();
    }

    public void setContentBounds(int left, int top, int right, int bottom) {
        // Only a change in some edge recomputes the handle, resizes every renderer and requests
        // layout, which in turn redraws through onLayout.
        boolean newBounds = false;
        if (left != contentLeft) {
            newBounds = true;
            contentLeft = left;
        }
        if (top != contentTop) {
            newBounds = true;
            contentTop = top;
        }
        if (right != contentRight) {
            newBounds = true;
            contentRight = right;
        }
        if (bottom != contentBottom) {
            newBounds = true;
            contentBottom = bottom;
        }
        if (newBounds) {
            updateLayoutBounds();
            updateItemBounds();
            requestLayout();
        }
    }

    public void reloadItems() {
        if (layout != null) {
            Context context = getContext();

            List<PhotoCollageOverlay> overlays = layout.getOverlays();
            // Renderers are rebuilt from scratch. An overlay for which create returns null gets no
            // renderer, so it is neither drawn nor hit.
            items.clear();
            for (PhotoCollageOverlay overlay : overlays) {
                OverlayRenderer item = OverlayRenderer.create(context, overlay);
                if (item != null) {
                    items.add(item);
                }
            }
            updateItemBounds();
        } else {
            items.clear();
        }

        invalidate();
    }

    public void refreshItems() {
        // Keeps the existing renderers but reorders them to match the layout's current order. No
        // renderers are created for new overlays, and renderers whose overlay left the layout are
        // dropped. The layout must be set.
        List<OverlayRenderer> newItems = new ArrayList<>(items.size());
        List<PhotoCollageOverlay> overlays = layout.getOverlays();
        for (PhotoCollageOverlay overlay : overlays) {
            for (OverlayRenderer item : items) {
                if (overlay == item.getOverlay()) {
                    newItems.add(item);
                }
            }
        }

        items = newItems;
        invalidate();
    }

    public void onOverlayChanged(@NonNull PhotoCollageOverlay overlay) {
        // The argument is ignored; every renderer is rebuilt.
        reloadItems();
    }

    public void invalidateOverlay(@NonNull PhotoCollageOverlay overlay) {
        OverlayRenderer item = findItem(overlay);
        item.invalidateMatrix();
        updateItemScale(item);
        invalidate();
    }

    public boolean isMovable(@NonNull PhotoCollageOverlay overlay) {
        return !overlay.isLocked();
    }

    public void rotateOverlay(@NonNull PhotoCollageOverlay overlay, float degrees) {
        // The overlay stores the negated angle.
        overlay.setRotation(-degrees);
        invalidateOverlay(overlay);
    }

    public void moveOverlay(@NonNull PhotoCollageOverlay overlay, float dx, float dy) {
        // Pixel deltas become fractions of the content size and are subtracted; for example,
        // content width 400 and dx 40 lower x by 0.1.
        dx /= contentRight - contentLeft;
        dy /= contentBottom - contentTop;
        float x = overlay.getX();
        float y = overlay.getY();
        x = x - dx;
        y = y - dy;
        overlay.setX(x);
        overlay.setY(y);
        invalidateOverlay(overlay);
    }

    public void scaleOverlay(@NonNull PhotoCollageOverlay overlay, float amount) {
        // The new scale comes from scaleX alone, is clamped to 0.01 to 1.5 and is applied to both
        // axes; for example, scaleX 1.2 times 1.5 gives 1.8, which is clamped to 1.5.
        overlay.setScale(Math.max(Math.min(overlay.getScaleX() * amount, 1.5f), 0.01f));
        invalidateOverlay(overlay);
    }
}
