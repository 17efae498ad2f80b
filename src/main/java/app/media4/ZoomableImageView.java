/*
 * An image view that fits its drawable inside the padded area and lets callers zoom and pan it by
 * setting a scale-then-translate matrix. onLayout measures the drawable and the view, and when
 * either changes, layoutImage fits the image and sets the zoom range. zoomBy and toggleZoom go
 * through animateScale, which applies a scale at once or runs ScaleAnimator, whose frames post
 * back through a Handler. applyScale and translateBy mark the matrix stale, and updateMatrix
 * rebuilds it while clamping the translation so the image either covers the view or stays centred
 * on each axis. Two weakly held listeners hear about the first layout and about every scale
 * change.
 */
package app.media4;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

public class ZoomableImageView extends AppCompatImageView {
    private ZoomableImageView.ScaleAnimator animator;
    private float translateX;
    private float translateY;
    /**
     * Limits for translateX and translateY, set by layoutImage and updateMatrix; min equals max on
     * any axis where the image fits, which pins it centred.
     */
    private float maxX;
    private float maxY;
    private float minX;
    private float minY;
    private float scale;
    private float minScale;
    private float maxScale;
    private int imageWidth;
    private int imageHeight;
    /**
     * Image size at the current scale in rounded pixels. applyScale reads the old values before
     * updateMatrix recomputes them.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Copied from the view padding in onLayout and used to turn matrix coordinates into view
     * coordinates.
     */
    private int paddingLeft;
    private int paddingTop;
    private int viewWidth;
    private int viewHeight;
    private final RectF viewBounds = new RectF();
    private final Rect contentBounds = new Rect();
    private Matrix imageMatrix = new Matrix();
    /**
     * Cleared by markMatrixStale and by invalidate; updateMatrix rebuilds only while it is false.
     */
    private boolean matrixValid = false;
    /**
     * Set after the first layoutImage that finds a listener reference, even if the referent is
     * already gone, so a listener added later is never told.
     */
    private boolean layoutNotified;
    /**
     * Listeners are held weakly, so the view does not keep them alive; one with no other strong
     * reference may stop receiving calls.
     */
    private WeakReference<ZoomableImageView.OnImageLayoutListener> layoutListener;
    private WeakReference<ZoomableImageView.OnImageScaleChangeListener> scaleListener;

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Only meaningful once layoutImage has set minScale and maxScale; before that both are 0, so
     * every scale clamps to 0.
     */
    private float clampScale(float scale) {
        if (scale < this.minScale) {
            scale = this.minScale;
        } else if (scale > this.maxScale) {
            scale = this.maxScale;
        }

        return scale;
    }

    private void layoutImage() {
        // viewRatio holds the image's width/height and imageRatio the view's. For a 2000x1000
        // image in a 1000x800 view, 1.25 < 2, so the width limits the fit: minScale = 0.5, the
        // scaled image is 1000x500, minX = 0 and minY = 150.
        float viewRatio = (float) this.imageWidth * 1.0F / (float) this.imageHeight;
        float imageRatio = (float) this.viewWidth * 1.0F / (float) this.viewHeight;
        this.imageMatrix.reset();
        if (imageRatio < viewRatio) {
            this.minScale = (float) this.viewWidth / (float) this.imageWidth;
        } else {
            this.minScale = (float) this.viewHeight / (float) this.imageHeight;
        }

        this.scale = this.minScale;
        // Toggling zooms to this 2.5x upper bound, 1.25 in the example above.
        this.maxScale = 2.5F * this.minScale;
        this.scaledWidth = Math.round((float) this.imageWidth * this.scale);
        this.scaledHeight = Math.round((float) this.imageHeight * this.scale);
        // Integer division rounds the centring offset toward zero; min and max are equal, so the
        // fitted image cannot be panned until it is zoomed.
        this.maxX = this.minX = (float) ((this.viewWidth - this.scaledWidth) / 2);
        this.maxY = this.minY = (float) ((this.viewHeight - this.scaledHeight) / 2);
        // Called for its side effect of refreshing contentBounds; it reads only minX, minY and the
        // scaled size, so running it before the translation is set is fine.
        this.getContentBounds();
        this.translateX = this.minX;
        this.translateY = this.minY;
        // Points are scaled first and then shifted, so translateX and translateY are in view
        // pixels, not image pixels.
        this.imageMatrix.postScale(this.scale, this.scale);
        this.imageMatrix.postTranslate(this.translateX, this.translateY);
        this.setImageMatrix(this.imageMatrix);
        if (!this.layoutNotified && this.layoutListener != null) {
            ZoomableImageView.OnImageLayoutListener layoutListener = this.layoutListener.get();
            if (layoutListener != null) {
                layoutListener.onImageLaidOut();
            }

            this.layoutNotified = true;
        }

        this.invalidate();
    }

    /**
     * After clamping, a target within 1e-5 of the current scale is ignored, so zooming past a
     * limit does nothing and no listener fires. A duration of 0 drops pending animation frames
     * before applying, so an animation in progress does not overwrite the new scale.
     */
    private void animateScale(float scale, float px, float py, long duration) {
        scale = this.clampScale(scale);
        if (!(Math.abs(scale - this.scale) < 1.0E-5D)) {
            if (duration > 0L) {
                this.animator.start(duration, scale, px, py);
            } else {
                this.animator.cancelPending();
                this.applyScale(scale, px, py);
            }

        }
    }

    private float clampX(float x) {
        if (x < this.minX) {
            x = this.minX;
        } else if (x > this.maxX) {
            x = this.maxX;
        }

        return x;
    }

    private void init() {
        // 12 dp of padding on every side, in pixels; density 2.0 gives 24 px.
        int padding = Math.round(this.getResources().getDisplayMetrics().density * 12.0F);
        this.setPadding(padding, padding, padding, padding);
        // ImageView honours setImageMatrix only with ScaleType.MATRIX, so the zoom code depends on
        // this line.
        this.setScaleType(ScaleType.MATRIX);
        this.imageMatrix = new Matrix();
        this.setImageMatrix(this.imageMatrix);
        // A Handler built with no arguments binds to the looper of the thread that creates the
        // view, so animation frames run on that thread.
        this.animator = new ZoomableImageView.ScaleAnimator(this, new Handler());
    }

    /**
     * Keeps the image centre where it was by moving the translation by half the change in scaled
     * size. At scaledWidth 1000 and a new width of 1500, translateX moves by -250, and
     * updateMatrix then clamps it. This relies on scaledWidth still holding the old size, so
     * updateMatrix must run after the deltas are taken.
     */
    private void applyScale(float scale, float px, float py) {
        float newImageWidth = (float) this.imageWidth * scale;
        float newImageHeight = (float) this.imageHeight * scale;
        float deltaWidth = (float) this.scaledWidth - newImageWidth;
        float deltaHeight = (float) this.scaledHeight - newImageHeight;
        this.scale = scale;
        this.translateX += deltaWidth / 2.0F;
        this.translateY += deltaHeight / 2.0F;
        this.markMatrixStale();
        this.updateMatrix();
        if (this.scaleListener != null) {
            ZoomableImageView.OnImageScaleChangeListener scaleListener = this.scaleListener.get();
            if (scaleListener != null) {
                // Scaling is uniform, so both arguments carry the same value.
                scaleListener.onScaleChanged(this.scale, this.scale);
            }
        }

    }

    private float clampY(float y) {
        if (y < this.minY) {
            y = this.minY;
        } else if (y > this.maxY) {
            y = this.maxY;
        }

        return y;
    }

    private void markMatrixStale() {
        this.matrixValid = false;
    }

    /**
     * When the scaled image is wider than the view, translateX may range from viewWidth -
     * scaledWidth up to 0, so no gap shows at either edge; a 1500-pixel image in a 1000-pixel view
     * gives [-500, 0]. Otherwise the image is pinned to the centring offset, and the same holds
     * for the vertical axis.
     */
    private void updateMatrix() {
        if (!this.matrixValid) {
            this.imageMatrix.reset();
            this.scaledWidth = Math.round((float) this.imageWidth * this.scale);
            this.scaledHeight = Math.round((float) this.imageHeight * this.scale);
            if (this.scaledWidth > this.viewWidth) {
                this.minX = (float) (this.viewWidth - this.scaledWidth);
                this.maxX = 0.0F;
            } else {
                this.maxX = this.minX = (float) ((this.viewWidth - this.scaledWidth) / 2);
            }

            if (this.scaledHeight > this.viewHeight) {
                this.minY = (float) (this.viewHeight - this.scaledHeight);
                this.maxY = 0.0F;
            } else {
                this.maxY = this.minY = (float) ((this.viewHeight - this.scaledHeight) / 2);
            }

            this.translateX = this.clampX(this.translateX);
            this.translateY = this.clampY(this.translateY);
            this.imageMatrix.postScale(this.scale, this.scale);
            this.imageMatrix.postTranslate(this.translateX, this.translateY);
            this.setImageMatrix(this.imageMatrix);
            // invalidate() also clears matrixValid, so the flag has to be set after it; in the
            // other order the matrix would be left marked stale.
            this.invalidate();
            this.matrixValid = true;
        }

    }

    /**
     * Computes the image rectangle at its fitted position in view coordinates, including padding
     * and clipped to viewBounds. On an axis where the image overflows, minX or minY is negative,
     * so the bounds cover the whole view along it. It writes into the shared contentBounds and
     * returns that same object, so holders of it see later updates.
     */
    public Rect getContentBounds() {
        float left = Math.max(this.viewBounds.left, this.minX + (float) this.paddingLeft);
        float right = Math.min(left + (float) this.scaledWidth, this.viewBounds.right);
        float top = Math.max(this.viewBounds.top, this.minY + (float) this.paddingTop);
        float bottom = Math.min(top + (float) this.scaledHeight, this.viewBounds.bottom);
        this.contentBounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        return this.contentBounds;
    }

    /**
     * Returns whatever getContentBounds last computed without recomputing it; zooming and panning
     * alone do not refresh it.
     */
    public Rect getVisibleImageRect() {
        return this.contentBounds;
    }

    public Rect getImageRect(RectF rrect) {
        return this.mapRectToImage(rrect, 1.0F);
    }

    /**
     * Maps a rectangle in view coordinates to image pixels. It first undoes the padding and the
     * current translation (entries 2 and 5 are MTRANS_X and MTRANS_Y), then divides out the
     * display scale and multiplies by scale. With padding 24, translation -250 and a 3000-pixel
     * image shown 1500 wide, view x 24 maps to (24 + 226) * 2 = 500.
     */
    public Rect mapRectToImage(RectF rrect, float scale) {
        RectF rect = new RectF(rrect);
        Matrix nimageMatrix = new Matrix();
        float[] values = new float[9];
        this.imageMatrix.getValues(values);
        nimageMatrix.postTranslate(-(values[2] + (float) this.paddingLeft), -(values[5] + (float) this.paddingTop));
        nimageMatrix.postScale((float) this.imageWidth * 1.0F / (float) this.scaledWidth * scale, (float) this.imageHeight * 1.0F / (float) this.scaledHeight * scale);
        nimageMatrix.mapRect(rect);
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    /**
     * Any redraw request, from inside or outside the view, also marks the matrix stale, so the
     * next updateMatrix call rebuilds it.
     */
    public void invalidate() {
        super.invalidate();
        this.matrixValid = false;
    }

    /**
     * The argument is a factor on the current scale, so 1.1 zooms in by 10%. It is applied at
     * once, with no animation.
     */
    public void zoomBy(float scale, float px, float py) {
        scale = this.scale * scale;
        this.animateScale(scale, px, py, 0L);
    }

    public boolean contains(float x, float y) {
        return this.viewBounds.contains(x, y);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears pending frames. The animator keeps its references, so it can run again after
        // the view is reattached.
        this.animator.cancelPending();
    }

    /**
     * The fields read by the layout and matrix code are updated only here and only while a
     * drawable is set; without one, layout leaves the zoom state untouched.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            int oldImageWidth = this.imageWidth;
            int oldImageHeight = this.imageHeight;
            this.imageWidth = drawable.getIntrinsicWidth();
            this.imageHeight = drawable.getIntrinsicHeight();
            this.paddingLeft = this.getPaddingLeft();
            this.paddingTop = this.getPaddingTop();
            int viewRight = this.getWidth() - this.getPaddingRight();
            int viewBottom = this.getHeight() - this.getPaddingBottom();
            this.viewBounds.set((float) this.paddingLeft, (float) this.paddingTop, (float) viewRight, (float) viewBottom);
            this.viewWidth = viewRight - this.paddingLeft;
            this.viewHeight = viewBottom - this.paddingTop;
            // Only a changed layout or a change in image size resets the image to fit-to-view.
            // Otherwise the zoom and pan are kept.
            if (changed || oldImageWidth != this.imageWidth || oldImageHeight != this.imageHeight) {
                this.layoutImage();
            }

        }
    }

    /**
     * Switches between the fitted scale and 2.5 times it; any scale other than exactly minScale
     * goes back to fit. The animation lasts 250 ms, with the view centre passed as the focus.
     */
    public void toggleZoom(float px, float py) {
        float newScale = this.scale == this.minScale ? this.minScale * 2.5F : this.minScale;
        this.animateScale(newScale, (float) this.viewWidth * 1.0F / 2.0F, (float) this.viewHeight * 1.0F / 2.0F, 250L);
    }

    public void setOnImageLayoutListener(ZoomableImageView.OnImageLayoutListener listener) {
        this.layoutListener = new WeakReference<>(listener);
    }

    public void setOnImageScaleChangeListener(ZoomableImageView.OnImageScaleChangeListener listener) {
        this.scaleListener = new WeakReference<>(listener);
    }

    /**
     * The deltas are subtracted, so a positive tx moves the image left; updateMatrix then clamps
     * the result to the pan limits.
     */
    public void translateBy(float tx, float ty) {
        this.translateX -= tx;
        this.translateY -= ty;
        this.markMatrixStale();
        this.updateMatrix();
    }

    /**
     * Runs an animated zoom by reposting itself on the handler. Each run applies the interpolated
     * scale until endTime has passed, then applies the exact target and clears pending posts.
     */
    private static class ScaleAnimator implements Runnable {
        private Handler handler;
        private DecelerateInterpolator interpolator;
        private float scaleDelta;
        private float startScale;
        private float focusX;
        private float focusY;
        private float targetScale;
        private long startTime;
        private long endTime;
        private long duration;
        private ZoomableImageView owner;

        public ScaleAnimator(ZoomableImageView owner, Handler handler) {
            this.owner = owner;
            this.handler = handler;
        }

        /**
         * progress is elapsed time over duration. At 125 ms of 250 ms it is 0.5, which
         * DecelerateInterpolator maps to 0.75, so three quarters of scaleDelta has been applied.
         * The repost has no delay, so frames run as fast as the looper handles messages.
         */
        private void applyFrame(long now) {
            float progress = (float) (now - this.startTime) * 1.0F / (float) this.duration;
            float value = this.interpolator.getInterpolation(progress);
            float delta = this.scaleDelta * value;
            this.owner.applyScale(this.startScale + delta, this.focusX, this.focusY);
            this.handler.post(this);
        }

        /**
         * Lands exactly on targetScale even if the last frame fell short, then clears the queue so
         * no stale frame runs afterwards.
         */
        private void applyFinal() {
            this.owner.applyScale(this.targetScale, this.focusX, this.focusY);
            this.cancelPending();
        }

        public void destroy() {
            this.cancelPending();
            this.handler = null;
            this.owner = null;
        }

        /**
         * Takes the owner's current scale as the start, so a new animation begins from wherever
         * the previous one left the image.
         */
        public void start(long duration, float scale, float px, float py) {
            this.duration = duration;
            this.targetScale = scale;
            this.scaleDelta = scale - this.owner.scale;
            this.startScale = this.owner.scale;
            this.focusX = px;
            this.focusY = py;
            this.startTime = System.currentTimeMillis();
            this.endTime = this.startTime + duration;
            this.interpolator = new DecelerateInterpolator();
            this.handler.post(this);
        }

        /**
         * removeCallbacksAndMessages(null) drops everything posted to this handler, which in the
         * shown code only this animator uses.
         */
        public void cancelPending() {
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages((Object) null);
            }

        }

        public void run() {
            long now = System.currentTimeMillis();
            if (now > this.endTime) {
                this.applyFinal();
            } else {
                this.applyFrame(now);
            }

        }
    }

    public interface OnImageLayoutListener {
        void onImageLaidOut();
    }

    /**
     * Both values are always equal, because applyScale passes its single uniform scale twice.
     */
    public interface OnImageScaleChangeListener {
        void onScaleChanged(float scaleX, float scaleY);
    }
}
