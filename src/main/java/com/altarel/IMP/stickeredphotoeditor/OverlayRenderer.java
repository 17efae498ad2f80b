/*
 * Base for drawing one overlay onto a photo: it turns the overlay's normalized position, scale and
 * rotation into a transform over a content area, and subclasses supply their base size and the
 * drawing. The matrix and its inverse are cached and rebuilt lazily in getMatrix once
 * setFixedScale, setContentSize, fitContent or invalidateMatrix has cleared matrixValid. create
 * picks the subclass for the overlay's type.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import app.media4.StickerOverlayDrawable;

public abstract class OverlayRenderer {
    private final StickeredPhotoOverlay overlay;
    private float contentWidth, contentHeight;
    private int alpha;
    /**
     * Negative means use the overlay's own scaleX and scaleY; 0 or above overrides both axes.
     */
    private float fixedScale;

    // the cached overlay => stickeredphoto matrix used to transform coordinates
    private final Matrix transform;

    // the inverse of the cached overlay => stickeredphoto matrix
    private final Matrix inverseTransform;

    private boolean matrixValid;
    private float offsetX, offsetY;

    /**
     * Returns null for a null overlay or any type other than STICKER.
     */
    public static OverlayRenderer create(@NonNull Context context, StickeredPhotoOverlay overlay) {
        OverlayRenderer renderer = null;

        if (overlay != null) {
            switch (overlay.getType()) {
                case STICKER:
                    renderer = new StickerOverlayDrawable(context, overlay);
                    break;
            }
        }

        return renderer;
    }

    public OverlayRenderer(@NonNull StickeredPhotoOverlay overlay) {
        this.overlay = overlay;
        this.alpha = 0xff;
        this.fixedScale = -1.0f;
        this.transform = new Matrix();
        this.inverseTransform = new Matrix();
        this.matrixValid = false;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setFixedScale(float scale) {
        if (fixedScale != scale) {
            fixedScale = scale;

            matrixValid = false;
        }
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Leaves offsetX and offsetY from the last fitContent in place.
     */
    public void setContentSize(int w, int h) {
        if (w != contentWidth || h != contentHeight) {
            this.contentWidth = w;
            this.contentHeight = h;

            matrixValid = false;
        }
    }

    /**
     * Sizes the content area to the image aspect ratio so it covers w×h, storing half the overflow
     * as the offset that centers it. E.g. w 1000, h 500 (ratio 2) with image ratio 1 gives scale
     * 2, content 1000×1000 and offsetY 250. A zero h or image ratio falls back to 1.
     */
    public void fitContent(int w, int h, float imageAspectRatio) {
        matrixValid = false;

        float contentAspectRatio = h != 0 ? (float) w / (float) h : 1.0f;
        float ratio = (imageAspectRatio != 0.0f) ? contentAspectRatio / imageAspectRatio : 1.0f;
        float scale = (!(ratio == 0.0f)) ? ratio : 1.0f;

        if (imageAspectRatio < contentAspectRatio) {
            offsetX = 0;
            offsetY = (float) h * scale - (float) h;
            offsetY /= 2.0f;

            contentWidth = (float) w;
            contentHeight = (float) h * scale;
        } else {
            offsetX = (float) w / scale - (float) w;
            offsetX /= 2.0f;
            offsetY = 0;

            contentWidth = (float) w / scale;
            contentHeight = (float) h;
        }
    }

    /**
     * Only refreshed inside getMatrix, so call getMatrix first after any change.
     */
    public Matrix getInverseMatrix() {
        return inverseTransform;
    }

    @NonNull
    public Matrix getMatrix() {
        if (!matrixValid) {
            float width = contentWidth;
            float height = contentHeight;
            float scaleDimension = Math.min(width, height);
            float overlayWidth = getBaseWidth();
            float overlayHeight = getBaseHeight();
            float overlayAspectRatio = overlayWidth / overlayHeight;
            float scaleX = fixedScale < 0.0f ? overlay.getScaleX() : fixedScale;
            float scaleY = fixedScale < 0.0f ? overlay.getScaleY() : fixedScale;
            float rotation = overlay.getRotation();
            float px = overlay.getX();
            float py = overlay.getY();

            transform.reset();
            transform.postTranslate(-(overlayWidth / 2.0f), -(overlayHeight / 2.0f));
            // x is scaled by (1/w)·(w/h) = 1/h, the same as y, so the overlay becomes 1 unit tall
            // with its aspect kept. E.g. base 200×100 in content 1000×800 with scale 0.5 ends
            // 800×400, centered at (1000·x − offsetX, 800·y − offsetY).
            transform.postScale((1.0f / overlayWidth) * overlayAspectRatio, 1.0f / overlayHeight);
            transform.postRotate(rotation);
            transform.postScale(scaleDimension * scaleX, scaleDimension * scaleY);
            transform.postTranslate(width * px - offsetX, height * py - offsetY);
            transform.invert(inverseTransform);

            matrixValid = true;
        }

        return transform;
    }

    @NonNull
    public StickeredPhotoOverlay getOverlay() {
        return overlay;
    }

    public void invalidateMatrix() {
        matrixValid = false;
    }

    public abstract void draw(@NonNull Canvas canvas);

    protected abstract float getBaseHeight();

    protected abstract float getBaseWidth();
}
