/*
 * Shows the overlays of an OverlayCollection over an editor content rectangle, with a trash icon
 * near the bottom of the view. reloadOverlays builds one OverlayRenderer per overlay, and the
 * gesture methods (move, rotate, scale) change an overlay and then call updateOverlay, which
 * refreshes that renderer's matrix and the trash-proximity scaling. setContentBounds triggers a
 * layout pass whose computeLayout derives the trash position and the normalized values that
 * updateOverlayScale and isOverlayOutOfBounds compare overlay positions against. Overlay positions
 * are fractions of the content size. Hit tests map a point through each renderer's inverse matrix
 * and then check real pixels in a small scratch bitmap.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.media4.AppConfigHolder;
import app.resources.DrawableIds;

public final class StickeredPhotoOverlayEditorView extends View {
    /**
     * Source of overlays; when null, reloadOverlays empties the renderer list.
     */
    private OverlayCollection layout;
    private boolean trashIconHidden;
    /**
     * Renderers in draw order: later entries are drawn on top and are hit-tested first.
     */
    private List<OverlayRenderer> overlayViews;
    /**
     * Overflow distance, in content-height fractions, below which an overlay counts as near the
     * trash; set by computeLayout.
     */
    private float minScale;
    /**
     * Trash icon center in view pixels; onDraw scales the icon about this point.
     */
    private int pivotX;
    private int pivotY;
    /**
     * Editor content rectangle in view pixels, changed only through setContentBounds.
     */
    private int contentLeft;
    private int contentTop;
    private int contentRight;
    private int contentBottom;
    /**
     * Trash icon center as fractions of the content size. A value above 1 lies below or right of
     * the content.
     */
    private float normalizedCenterX;
    private float normalizedCenterY;
    /**
     * Scratch arrays reused by every call to avoid allocating during touch handling: four mapped
     * corners, the view's screen position and one mapped touch point.
     */
    private final float[] cornerPoints;
    private final int[] viewLocation;
    private final float[] touchPoint;
    private Drawable trashIcon;
    private int trashIconWidth;
    private int trashIconHeight;
    /**
     * Trash icon rectangle with every edge coordinate multiplied by 1.25, filled in computeLayout.
     */
    private final Rect trashBounds;
    private final int trashIconPadding;
    /**
     * Two dp in pixels, subtracted from the enlarged trash size when a near-trash overlay scale is
     * computed.
     */
    private float overflowThreshold;
    /**
     * Scale applied to the trash icon in onDraw, between 1.0 and 1.25 as an overlay moves toward
     * it.
     */
    private float overlayScale;
    private final int hitSlopSmall;
    private final int hitSlopLarge;
    /**
     * Side length of the square hit-test bitmap; hitPixels holds exactly this size squared.
     */
    private final int hitBitmapSize;
    private Bitmap hitBitmap;
    private int[] hitPixels;
    private Canvas hitCanvas;

    /**
     * Returns how far the overlay's Y lies above the trash center, or 0 once it is level with or
     * below it. Example: center 1.15 and overlay Y 0.9 give 0.25.
     */
    private float getOverflowAmount(@NonNull StickeredPhotoOverlay overlay) {
        float overlayY = overlay.getY();

        if (overlayY < this.normalizedCenterY) {
            return this.normalizedCenterY - overlayY;
        } else {
            return 0.0F;
        }
    }

    /**
     * Draws every overlay clipped to one view-space rectangle at the given alpha; an empty or
     * inverted rectangle draws nothing. The translate moves the origin to the content corner,
     * because the renderer matrices position overlays relative to the content area.
     */
    private void drawOverlaysInRect(@NonNull Canvas canvas, int left, int top, int right, int bottom, int alpha) {
        if (left < right && top < bottom) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            canvas.translate((float) this.contentLeft, (float) this.contentTop);
            Iterator iterator = this.overlayViews.iterator();

            while (iterator.hasNext()) {
                OverlayRenderer renderer = (OverlayRenderer) iterator.next();
                Matrix transform = renderer.getMatrix();
                canvas.save();
                canvas.concat(transform);
                renderer.setAlpha(alpha);
                renderer.draw(canvas);
                canvas.restore();
            }

            canvas.restore();
        }

    }

    /**
     * Must run after the view has a size and after content bounds change, since every value it
     * sets depends on both.
     */
    protected void computeLayout() {
        int paddingLeft = this.getPaddingLeft();
        int availableWidth = this.getWidth() - paddingLeft - this.getPaddingRight();
        int innerWidth = Math.max(availableWidth, 0);
        int paddingTop = this.getPaddingTop();
        int availableHeight = this.getHeight() - paddingTop - this.getPaddingBottom();
        int innerHeight = Math.max(availableHeight, 0);
        // The trash icon is centered horizontally and placed above the bottom padding.
        int offsetX = (innerWidth - this.trashIconWidth) / 2;
        int iconLeft = paddingLeft + offsetX;
        int iconRight = iconLeft + this.trashIconWidth;
        int offsetY = innerHeight - this.trashIconHeight;
        int iconTop = paddingTop + offsetY - this.trashIconPadding;
        int iconBottom = iconTop + this.trashIconHeight;
        this.trashIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        // Each coordinate is scaled from the view origin and rounded outward. Example: icon (100,
        // 900, 200, 1000) becomes (125, 1125, 250, 1250).
        this.trashBounds.set((int) Math.floor(iconLeft * 1.25F), (int) Math.floor(iconTop * 1.25F), (int) Math.ceil(iconRight * 1.25F), (int) Math.ceil(iconBottom * 1.25F));
        int editorWidth;
        // A collapsed content rectangle falls back to 1 so the divisions below cannot divide by
        // zero.
        if (this.contentRight > this.contentLeft) {
            editorWidth = this.contentRight - this.contentLeft;
        } else {
            editorWidth = 1;
        }

        int editorHeight;
        if (this.contentBottom > this.contentTop) {
            editorHeight = this.contentBottom - this.contentTop;
        } else {
            editorHeight = 1;
        }

        this.pivotX = iconLeft + this.trashIconWidth / 2;
        this.pivotY = iconTop + this.trashIconHeight / 2;
        // Trash icon center in coordinates normalized to the editor content area.
        this.normalizedCenterX = ((float) iconLeft + (float) this.trashIconWidth / 2.0F - (float) this.contentLeft) / (float) editorWidth;
        this.normalizedCenterY = ((float) iconTop + (float) this.trashIconHeight / 2.0F - (float) this.contentTop) / (float) editorHeight;
        // Example: icon 100x100, content 1000x1000 at the origin, icon center at Y 1150.
        // normalizedCenterY is 1.15, the first max gives 0.2, and the min with 1.15 - 1 leaves
        // minScale 0.15.
        this.minScale = Math.max((float) (2 * this.trashIconWidth) / (float) editorWidth, (float) (2 * this.trashIconHeight) / (float) editorHeight);
        this.minScale = Math.min(this.normalizedCenterY - 1.0F, this.minScale);
    }

    /**
     * getPixels with stride size copies the whole size-by-size bitmap into hitPixels. A pixel
     * counts as visible when any bit of its ARGB alpha byte is set.
     */
    private boolean hasVisiblePixels(@NonNull Bitmap bitmap, int size) {
        bitmap.getPixels(this.hitPixels, 0, size, 0, 0, size, size);

        for (int index = 0; index < this.hitPixels.length; ++index) {
            if ((this.hitPixels[index] & -16777216) != 0) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    private OverlayRenderer findOverlayView(@NonNull StickeredPhotoOverlay overlay) {
        Iterator iterator = this.overlayViews.iterator();

        OverlayRenderer renderer;
        do {
            if (!iterator.hasNext()) {
                throw new AssertionError();
            }

            renderer = (OverlayRenderer) iterator.next();
        } while (overlay != renderer.getOverlay());

        return renderer;
    }

    /**
     * Example with minScale 0.15: overflow 0 gives progress 0, a 1.25 icon scale and the fixed
     * scale equal to trashScale. Overflow 0.075 gives progress 0.5 and icon scale 1.125. Overflow
     * at or above 0.15 resets both.
     */
    private void updateOverlayScale(@NonNull OverlayRenderer renderer) {
        StickeredPhotoOverlay overlay = renderer.getOverlay();
        float overflow = this.getOverflowAmount(overlay);
        if (overflow < this.minScale) {
            // Blend between the enlarged trash icon and the overlay's own scale as it nears the trash.
            float progress = overflow / this.minScale;
            float remaining = 1.0F - progress;
            this.overlayScale = 1.25F * remaining + 1.0F * progress;
            float editorWidth;
            if (this.contentRight > this.contentLeft) {
                editorWidth = (float) (this.contentRight - this.contentLeft);
            } else {
                editorWidth = 1.0F;
            }

            float editorHeight;
            if (this.contentBottom > this.contentTop) {
                editorHeight = (float) (this.contentBottom - this.contentTop);
            } else {
                editorHeight = 1.0F;
            }

            // Enlarged trash size minus overflowThreshold, as a fraction of the content size; the
            // larger axis is used.
            float trashScaleX = (1.25F * (float) this.trashIconWidth - this.overflowThreshold) / editorWidth;
            float trashScaleY = (1.25F * (float) this.trashIconHeight - this.overflowThreshold) / editorHeight;
            float trashScale = Math.max(trashScaleX, trashScaleY);
            renderer.setFixedScale(remaining * trashScale + progress * Math.max(overlay.getScaleX(), overlay.getScaleY()));
        } else {
            this.overlayScale = 1.0F;
            // Out of range of the trash, -1 is passed in place of a blended scale.
            renderer.setFixedScale(-1.0F);
        }

    }

    /**
     * Writes into bounds the axis-aligned box around the renderer's transformed base rectangle, in
     * view pixels. Floor and ceil round outward so the box never cuts off a partly covered pixel.
     */
    private void computeOverlayBounds(@NonNull OverlayRenderer renderer, @NonNull Rect bounds) {
        Matrix transform = renderer.getMatrix();
        float width = renderer.getBaseWidth();
        float height = renderer.getBaseHeight();
        this.cornerPoints[0] = 0.0F;
        this.cornerPoints[1] = 0.0F;
        this.cornerPoints[2] = width;
        this.cornerPoints[3] = 0.0F;
        this.cornerPoints[4] = width;
        this.cornerPoints[5] = height;
        this.cornerPoints[6] = 0.0F;
        this.cornerPoints[7] = height;
        transform.mapPoints(this.cornerPoints);
        float minX = Math.min(this.cornerPoints[0], Math.min(this.cornerPoints[2], Math.min(this.cornerPoints[4], this.cornerPoints[6])));
        float minY = Math.min(this.cornerPoints[1], Math.min(this.cornerPoints[3], Math.min(this.cornerPoints[5], this.cornerPoints[7])));
        float maxX = Math.max(this.cornerPoints[0], Math.max(this.cornerPoints[2], Math.max(this.cornerPoints[4], this.cornerPoints[6])));
        float maxY = Math.max(this.cornerPoints[1], Math.max(this.cornerPoints[3], Math.max(this.cornerPoints[5], this.cornerPoints[7])));
        bounds.left = (int) Math.floor(minX) + this.contentLeft;
        bounds.top = (int) Math.floor(minY) + this.contentTop;
        bounds.right = (int) Math.ceil(maxX) + this.contentLeft;
        bounds.bottom = (int) Math.ceil(maxY) + this.contentTop;
    }

    /**
     * Gives every renderer the current content size. Called after content bounds change and after
     * renderers are rebuilt.
     */
    private void resizeAllOverlays() {
        Iterator iterator = this.overlayViews.iterator();

        while (iterator.hasNext()) {
            OverlayRenderer renderer = (OverlayRenderer) iterator.next();
            renderer.setContentSize(this.getEditorWidth(), this.getEditorHeght());
        }

    }

    /**
     * Takes screen coordinates and subtracts this view's screen position to get view coordinates
     * before hit testing with the small slop.
     */
    public StickeredPhotoOverlay getOverlayAt(int screenX, int screenY) {
        this.getLocationOnScreen(this.viewLocation);
        screenX -= this.viewLocation[0];
        screenY -= this.viewLocation[1];
        return this.findOverlayAt(screenX, screenY, this.hitSlopSmall);
    }

    /**
     * Takes view coordinates. It returns the topmost overlay that has a visible pixel in the hit
     * bitmap around the point, or null when no overlay has one.
     */
    public StickeredPhotoOverlay findOverlayAt(int x, int y, int slop) {
        x -= this.contentLeft;
        y -= this.contentTop;

        // Walking backward tests the overlay drawn last, which is the one on top, first.
        for (int index = this.overlayViews.size() - 1; index >= 0; --index) {
            OverlayRenderer renderer = this.overlayViews.get(index);
            Matrix inverse = renderer.getInverseMatrix();
            this.touchPoint[0] = (float) x;
            this.touchPoint[1] = (float) y;
            inverse.mapPoints(this.touchPoint);
            float localX = this.touchPoint[0];
            float localY = this.touchPoint[1];
            // Cheap box test in the overlay's own space, widened by slop. Example: slop 8 and base
            // width 100 accept localX from just above -8 to just below 108.
            boolean inside = true;
            inside &= localX > (float) (-slop);
            inside &= localY > (float) (-slop);
            float width = renderer.getBaseWidth();
            inside &= localX < width + (float) slop;
            float height = renderer.getBaseHeight();
            inside &= localY < height + (float) slop;
            if (inside) {
                // Render the overlay around the touch point and look for non-transparent pixels.
                this.hitCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                this.hitCanvas.save();
                // Shifts the drawing so the touch point lands at the bitmap center. Example: size
                // 16 and local point (40, 30) draw the overlay at (-32, -22), putting that point
                // at (8, 8).
                this.hitCanvas.translate(-localX + (float) (this.hitBitmapSize / 2), -localY + (float) (this.hitBitmapSize / 2));
                renderer.draw(this.hitCanvas);
                this.hitCanvas.restore();
                if (this.hasVisiblePixels(this.hitBitmap, this.hitBitmapSize)) {
                    return renderer.getOverlay();
                }
            }
        }

        return null;
    }

    /**
     * Hit-tests only the center of the given screen rectangle, with the larger slop. Example:
     * (100, 200, 140, 260) tests screen point (120, 230).
     */
    public StickeredPhotoOverlay findOverlayInRect(int left, int top, int right, int bottom) {
        int centerX = (left + right) / 2;
        int centerY = (top + bottom) / 2;
        this.getLocationOnScreen(this.viewLocation);
        centerX -= this.viewLocation[0];
        centerY -= this.viewLocation[1];
        return this.findOverlayAt(centerX, centerY, this.hitSlopLarge);
    }

    public void rotateOverlay(@NonNull StickeredPhotoOverlay overlay, float angle) {
        // The angle is negated before it is stored as the overlay's rotation.
        overlay.setRotation(-angle);
        this.updateOverlay(overlay);
    }

    /**
     * Width over height of the content area, or 1 when the height is zero. Example: 800x400 gives
     * 2.
     */
    public float getAspectRatio() {
        float width = (float) this.getEditorWidth();
        float height = (float) this.getEditorHeght();
        return height != 0.0F ? width / height : 1.0F;
    }

    public int getEditorHeght() {
        // Clamped to 0 so an inverted content rectangle reports no size.
        return Math.max(this.contentBottom - this.contentTop, 0);
    }

    public int getEditorWidth() {
        return Math.max(this.contentRight - this.contentLeft, 0);
    }

    /**
     * Pixel deltas become content fractions and are subtracted from the position. Example: content
     * width 500 and deltaX 50 lower X by 0.1.
     */
    public void moveOverlay(@NonNull StickeredPhotoOverlay overlay, float deltaX, float deltaY) {
        deltaX = deltaX / (float) (this.contentRight - this.contentLeft);
        deltaY = deltaY / (float) (this.contentBottom - this.contentTop);
        float currentX = overlay.getX();
        float currentY = overlay.getY();
        overlay.setX(currentX - deltaX);
        overlay.setY(currentY - deltaY);
        this.updateOverlay(overlay);
    }

    /**
     * An overlay near the trash always counts as out. Otherwise, when the app config enables the
     * check, the content area is narrowed to the image's aspect ratio plus a 5-pixel margin, and
     * the overlay is out when its bounding box misses that area.
     */
    public boolean isOverlayOutOfBounds(@NonNull StickeredPhotoOverlay overlay, int imageWidth, int imageHeight) {
        boolean outOfBounds = this.getOverflowAmount(overlay) < this.minScale;
        if (!outOfBounds && AppConfigHolder.getAppConfig().isOverlayBoundsCheckEnabled()) {
            int left = this.contentLeft;
            int right = this.contentRight;
            int top = this.contentTop;
            int bottom = this.contentBottom;
            float imageAspect;
            if (imageHeight != 0) {
                imageAspect = (float) imageWidth / (float) imageHeight;
            } else {
                imageAspect = 1.0F;
            }

            float editorAspect = this.getAspectRatio();
            float aspect = imageAspect != 0.0F ? imageAspect : 1.0F;
            // Example: content 1000x1000 and image 2000x1000 give aspect 2 and excess 1000 - 500 =
            // 500. That branch then moves top down by 245 and bottom up by 245.
            float excess = (float) this.getEditorHeght() - (float) this.getEditorWidth() / aspect;
            float inset;
            float margin;
            // Shrink the editor area to the image's aspect ratio, keeping a small margin.
            if (aspect > editorAspect) {
                inset = excess / 2.0F;
                margin = 5.0F;
                top = Math.round((float) top + inset - margin);
                bottom = Math.round((float) bottom - inset + margin);
            } else {
                excess = (float) this.getEditorWidth() - (float) this.getEditorHeght() * aspect;
                inset = excess / 2.0F;
                margin = 5.0F;
                left = Math.round((float) left + inset - margin);
                right = Math.round((float) right - inset + margin);
            }

            // The margin can push edges past the content, so they are clamped back inside it.
            left = Math.max(left, this.contentLeft);
            right = Math.min(right, this.contentRight);
            top = Math.max(top, this.contentTop);
            bottom = Math.min(bottom, this.contentBottom);
            Rect overlayBounds = new Rect();
            OverlayRenderer renderer = this.findOverlayView(overlay);
            if (renderer != null) {
                this.computeOverlayBounds(renderer, overlayBounds);
            }

            Rect imageBounds = new Rect(left, top, right, bottom);
            // Rect.intersect returns false when the rectangles do not overlap; it also shrinks
            // imageBounds, which is not used afterwards.
            outOfBounds = !imageBounds.intersect(overlayBounds);
        }

        return outOfBounds;
    }

    /**
     * Reorders the existing renderers to follow the layout's current overlay order without
     * creating new ones. Renderers whose overlay left the layout are dropped, and an overlay
     * listed twice gets its renderer twice.
     */
    public void refreshOverlays() {
        List ordered = new ArrayList(this.overlayViews.size());
        Iterator overlayIterator = this.layout.getOverlays().iterator();

        while (overlayIterator.hasNext()) {
            StickeredPhotoOverlay overlay = (StickeredPhotoOverlay) overlayIterator.next();
            Iterator rendererIterator = this.overlayViews.iterator();

            while (rendererIterator.hasNext()) {
                OverlayRenderer renderer = (OverlayRenderer) rendererIterator.next();
                if (overlay == renderer.getOverlay()) {
                    ordered.add(renderer);
                }
            }
        }

        this.overlayViews = ordered;
        this.invalidate();
    }

    /**
     * Only a real change resizes the renderers and requests layout. The layout pass then reaches
     * onLayout and recomputes the trash values from the new rectangle.
     */
    public void setContentBounds(int left, int top, int right, int bottom) {
        boolean changed = false;
        if (left != this.contentLeft) {
            this.contentLeft = left;
            changed = true;
        }

        if (top != this.contentTop) {
            this.contentTop = top;
            changed = true;
        }

        if (right != this.contentRight) {
            this.contentRight = right;
            changed = true;
        }

        if (bottom != this.contentBottom) {
            this.contentBottom = bottom;
            changed = true;
        }

        if (changed) {
            this.resizeAllOverlays();
            this.requestLayout();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = this.getPaddingLeft();
        int right = this.getWidth() - this.getPaddingRight();
        right = Math.max(right, left);
        int top = this.getPaddingTop();
        int bottom = this.getHeight() - this.getPaddingBottom();
        bottom = Math.max(bottom, top);
        if (!this.trashIconHidden) {
            canvas.save();
            canvas.scale(this.overlayScale, this.overlayScale, (float) this.pivotX, (float) this.pivotY);
            this.trashIcon.draw(canvas);
            canvas.restore();
        }

        // Parts of overlays outside the editor content are drawn translucent.
        this.drawOverlaysInRect(canvas, left, top, right, this.contentTop, 100);
        this.drawOverlaysInRect(canvas, left, this.contentTop, this.contentLeft, this.contentBottom, 100);
        this.drawOverlaysInRect(canvas, this.contentRight, this.contentTop, right, this.contentBottom, 100);
        this.drawOverlaysInRect(canvas, left, this.contentBottom, right, bottom, 100);
        this.drawOverlaysInRect(canvas, this.contentLeft, this.contentTop, this.contentRight, this.contentBottom, 255);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.computeLayout();
        this.invalidate();
    }

    public void onOverlaysChanged(@NonNull StickeredPhotoOverlay overlay) {
        // Rebuilds all renderers, whichever overlay changed.
        this.reloadOverlays();
    }

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void scaleOverlay(@NonNull StickeredPhotoOverlay overlay, float factor) {
        // Bases the new scale on scaleX only and clamps it to [0.01, 1.5]. Example: scaleX 1.2 and
        // factor 1.5 give 1.8, stored as 1.5.
        overlay.setScale(Math.max(Math.min(overlay.getScaleX() * factor, 1.5F), 0.01F));
        this.updateOverlay(overlay);
    }

    /**
     * Discards all renderers and creates one per overlay in layout order, skipping overlays for
     * which OverlayRenderer.create returns null. Without a context the list stays empty.
     */
    public void reloadOverlays() {
        if (this.layout != null) {
            Context context = this.getContext();
            List overlays = this.layout.getOverlays();
            this.overlayViews.clear();
            if (context != null) {
                Iterator iterator = overlays.iterator();

                while (iterator.hasNext()) {
                    StickeredPhotoOverlay overlay = (StickeredPhotoOverlay) iterator.next();
                    OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
                    if (renderer != null) {
                        this.overlayViews.add(renderer);
                    }
                }

                this.resizeAllOverlays();
            }
        } else {
            this.overlayViews.clear();
        }

        this.invalidate();
    }

    public void updateOverlay(@NonNull StickeredPhotoOverlay overlay) {
        // Throws AssertionError if the overlay has no renderer. The matrix is invalidated first so
        // the scaling step and the next draw use the overlay's new values.
        OverlayRenderer renderer = this.findOverlayView(overlay);
        renderer.invalidateMatrix();
        this.updateOverlayScale(renderer);
        this.invalidate();
    }

    public void setLayout(OverlayCollection layout) {
        // Setting null clears the renderers through reloadOverlays.
        this.layout = layout;
        this.reloadOverlays();
    }

    public void setTrashIconHidden(boolean hidden) {
        // Does not invalidate, so the change shows on the next draw.
        this.trashIconHidden = hidden;
    }

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.trashIconHidden = false;
        this.overlayViews = new ArrayList(0);
        this.cornerPoints = new float[8];
        this.viewLocation = new int[2];
        this.touchPoint = new float[2];
        // Icon size comes from the drawable's intrinsic dimensions; computeLayout positions it
        // using them.
        this.trashIcon = context.getResources().getDrawable(DrawableIds.stickered_photo_trash);
        this.trashIconWidth = this.trashIcon.getIntrinsicWidth();
        this.trashIconHeight = this.trashIcon.getIntrinsicHeight();
        this.trashBounds = new Rect();
        // These sizes are in dp and converted to pixels.
        this.trashIconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.overflowThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, this.getResources().getDisplayMetrics());
        this.overlayScale = 1.0F;
        this.hitSlopSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, this.getResources().getDisplayMetrics());
        this.hitSlopLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, this.getResources().getDisplayMetrics());
        this.hitBitmapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, this.getResources().getDisplayMetrics());
        // Allocated once and reused by every hit test, which clears it before drawing.
        this.hitBitmap = Bitmap.createBitmap(this.hitBitmapSize, this.hitBitmapSize, Bitmap.Config.ARGB_8888);
        this.hitPixels = new int[this.hitBitmapSize * this.hitBitmapSize];
        this.hitCanvas = new Canvas(this.hitBitmap);
    }
}
