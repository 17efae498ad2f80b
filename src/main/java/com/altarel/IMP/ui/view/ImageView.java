/*
 * Shows either a bitmap set directly or an image loaded by URL through ImageManager. While no
 * content is available it draws a placeholder, then fades the content in, and draws a border and a
 * badge on top. onDraw drives loading. When a URL is set and there is no content, no pending
 * request and no recorded failure, requestContentImage either returns a cached image or starts a
 * load with this view as listener. imageRequestDidComplete hands the result back on the UI thread
 * and keeps it only if it answers the current pendingRequest. Content and placeholder transforms
 * are cached until the mode, layout box or content changes, and both border paints are static and
 * shared by every instance.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.util.URL;

import java.lang.ref.SoftReference;

import app.resources.AttributeIds;

import app.media4.ImageRequestOptions;
import app.media4.CompletionCallback;
import app.media4.ImageRequestListener;

/**
 * Acts as the load listener (imageRequestDidComplete), as the CompletionCallback whose onComplete
 * abandons the pending request, and as listener for its own fade animator.
 */
public class ImageView extends View implements ImageRequestListener, CompletionCallback, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    /**
     * Created once by whichever instance is constructed first; onDraw overwrites its width and
     * color from each view's border settings before every use.
     */
    private static Paint strokePaint;
    private static Paint fillPaint;
    /**
     * Drawn last, over content and border, at the corner or center chosen by badgeLocation.
     */
    private Bitmap badge;
    /**
     * Range 0..4 as enforced by setBadgeLocation: 0 top-left, 1 top-right, 2 bottom-right, 3
     * bottom-left, 4 center of the padded box; default 0.
     */
    private int badgeLocation;
    /**
     * When non-null, onDraw loads content from it; setImage sets it back to null so a directly set
     * bitmap is never replaced by a load.
     */
    private URL imageUrl;
    private ImageRequestOptions requestOptions;
    /**
     * The in-flight load; completions are matched against it by identity, so results for any other
     * request are dropped.
     */
    private ImageRequest pendingRequest;
    /**
     * Strong reference to a directly set image so that the soft contentRef pointing at it cannot
     * be cleared.
     */
    private DecodedImage image;
    /**
     * URL-loaded content is held only softly; if it is cleared, getContentImage returns null and
     * the next onDraw requests it again.
     */
    private SoftReference<DecodedImage> contentRef;
    /**
     * Transform from the content bitmap into the padded box; null means it must be recomputed on
     * the next draw.
     */
    private Matrix contentMatrix;
    private int placeholderBackgroundColor;
    private DecodedImage placeholderImage;
    private Matrix placeholderMatrix;
    /**
     * Range 0..11: modes 0..2 are passed as the scale kind to getScaledMatrix and centered, and
     * higher modes keep the image's orientation matrix and align it by positionMatrix.
     */
    private byte contentMode;
    private byte placeholderContentMode;
    /**
     * 1 crops drawn bitmaps to a circle and draws a circular border, 0 draws a rectangular border.
     */
    private byte maskType;
    private float borderWidth;
    private int borderColor;
    /**
     * Non-null only while a fade runs; onDraw reads its presence to blend placeholder and content.
     */
    private ValueAnimator fadeAnimator;
    private float fadeProgress;
    /**
     * Counts loads started while a fade was running, capped at 127 to fit a byte; any nonzero
     * count makes the next completed load appear without a fade.
     */
    private byte fadeCount;
    private Paint imagePaint;
    /**
     * Set from the completion's error; while true onDraw does not retry the URL.
     */
    private boolean loadFailed;

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the defaults first (content mode 2, placeholder mode 1, no border since width 0, white
     * border color), then lets XML attributes override them.
     */
    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Shared paints are built only on the first construction; Paint(1) is the anti-alias flag.
        if (ImageView.fillPaint == null) {
            (ImageView.strokePaint = new Paint(1)).setColor(-1);
            ImageView.strokePaint.setStyle(Paint.Style.STROKE);
            ImageView.strokePaint.setStrokeWidth(0.0f);
            (ImageView.fillPaint = new Paint(1)).setColor(-1);
            ImageView.fillPaint.setStyle(Paint.Style.FILL);
        }
        this.placeholderBackgroundColor = 0;
        this.contentMode = 2;
        this.placeholderContentMode = 1;
        this.maskType = 0;
        this.borderWidth = 0.0f;
        this.borderColor = -1;
        (this.requestOptions = new ImageRequestOptions()).setQuality(10);
        this.requestOptions.setOrientation(0);
        this.requestOptions.setSampleSize(1);
        this.requestOptions.setCacheEnabled(false);
        (this.imagePaint = new Paint(7)).setStyle(Paint.Style.FILL);
        this.imagePaint.setColor(0);
        this.imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.setWillNotCacheDrawing(true);
        this.setDrawingCacheEnabled(false);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.IMAGE_VIEW);
            try {
                this.maskType = (byte) a.getInt(AttributeIds.IMAGE_VIEW_MASK_TYPE, (int) this.maskType);
                this.contentMode = (byte) a.getInt(AttributeIds.IMAGE_VIEW_CONTENT_MODE, (int) this.contentMode);
                this.placeholderBackgroundColor = a.getColor(AttributeIds.IMAGE_VIEW_PLACEHOLDER_BACKGROUND_COLOR, this.placeholderBackgroundColor);
                // The dimension is rounded to whole pixels, so fractional border widths come only
                // from setBorderWidth.
                this.borderWidth = (float) a.getDimensionPixelSize(AttributeIds.IMAGE_VIEW_BORDER_WIDTH, (int) this.borderWidth);
                this.borderColor = a.getColor(AttributeIds.IMAGE_VIEW_BORDER_COLOR, this.borderColor);
                final int imageResource = a.getResourceId(AttributeIds.IMAGE_VIEW_PLACEHOLDER_IMAGE, 0);
                if (imageResource != 0) {
                    this.placeholderImage = new DecodedImage(BitmapFactory.decodeResource(this.getResources(), imageResource));
                }
                final int badgeResource = a.getResourceId(AttributeIds.IMAGE_VIEW_BADGE, 0);
                if (badgeResource != 0) {
                    this.badge = BitmapFactory.decodeResource(this.getResources(), badgeResource);
                }
                // The framework android:src attribute is read straight from the AttributeSet, and
                // a found resource is shown as a directly set image.
                final int srcResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
                if (srcResource != 0) {
                    this.setImageResource(srcResource);
                }
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Allocates a new ARGB_8888 bitmap on every call, so a circle-masked view decodes nothing but
     * allocates once per layer per frame.
     */
    private Bitmap makeCircle(final Bitmap bmp) {
        final Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        // The radius is half the width for any aspect: a 200x100 bitmap gets a circle at (100,50)
        // with radius 100, clipped top and bottom by the bitmap bounds.
        canvas.drawCircle((float) (bmp.getWidth() / 2), (float) (bmp.getHeight() / 2), (float) (bmp.getWidth() / 2), paint);
        // SRC_IN keeps bitmap pixels only where the circle already covered the destination, so the
        // circle's color never reaches the output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    /**
     * Returns cached content at once, or returns null after starting a load that reports back
     * through imageRequestDidComplete.
     */
    private DecodedImage requestContentImage(final URL url, int width, int height, final int mode) {
        int fit;
        // Modes 0..2 pass the padded box size and the same fit value, so the loader can size the
        // result to the view.
        switch (mode) {
            case 0: {
                fit = 0;
                break;
            }
            case 1: {
                fit = 1;
                break;
            }
            case 2: {
                fit = 2;
                break;
            }
            default: {
                // other content modes request the image without a target size
                width = -1;
                height = -1;
                fit = 1;
                break;
            }
        }
        final ImageManager imgMgr = ImageManager.getInstance();
        // On a miss the caller stores a soft reference to null, which getContentImage treats the
        // same as no content.
        final DecodedImage content = imgMgr.getCachedImage(url, width, height, 3);
        if (content == null) {
            // A load started during a fade is recorded so its completion replaces the image
            // instantly instead of restarting the fade.
            if (this.fadeAnimator != null) {
                this.fadeCount = (byte) Math.min((int) this.fadeCount + 1, 127);
            }
            this.pendingRequest = imgMgr.load(url, width, height, fit, this.requestOptions, this);
        } else {
            // A cached hit may differ in size from the previous content, so its transform is
            // rebuilt.
            this.clearContentMatrix();
        }
        return content;
    }

    /**
     * Maps the content bounds through the matrix to get the scaled size, then translates that size
     * into the box by mode.
     */
    private void positionMatrix(final int mode, final int x, final int y, final int width, final int height, final DecodedImage content, final Matrix matrix) {
        final RectF rect = new RectF(0.0f, 0.0f, (float) content.getWidth(), (float) content.getHeight());
        matrix.mapRect(rect);
        float px;
        float py;
        // Example for mode 7, box x=10, y=10, 100x100 and a 50x20 scaled image: px = 10+100-50 =
        // 60, py = 10+(100-20)/2 = 50, flush right and vertically centered.
        switch (mode) {
            case 7: {
                px = x + width - rect.width();
                py = y + (height - rect.height()) / 2.0f;
                break;
            }
            case 6: {
                px = x;
                py = y + (height - rect.height()) / 2.0f;
                break;
            }
            case 11: {
                px = x + width - rect.width();
                py = y + height - rect.height();
                break;
            }
            case 10: {
                px = x;
                py = y + height - rect.height();
                break;
            }
            case 5: {
                px = x + (width - rect.width()) / 2.0f;
                py = y + height - rect.height();
                break;
            }
            case 4: {
                px = x + (width - rect.width()) / 2.0f;
                py = y;
                break;
            }
            case 9: {
                px = x + width - rect.width();
                py = y;
                break;
            }
            case 8: {
                px = x;
                py = y;
                break;
            }
            // Modes 0..3 land here, so scaled content is centered in the box.
            default: {
                px = x + (width - rect.width()) / 2.0f;
                py = y + (height - rect.height()) / 2.0f;
                break;
            }
        }
        matrix.postTranslate(px, py);
    }

    /**
     * Null either when no reference exists or when the soft reference was cleared.
     */
    private DecodedImage getContentImage() {
        if (this.contentRef != null) {
            final DecodedImage content = this.contentRef.get();
            if (content != null) {
                return content;
            }
        }
        return null;
    }

    private void drawBitmapSafely(final Bitmap bitmap, final float x, final float y, final int alpha, final Canvas canvas) {
        // Recycled bitmaps are skipped and drawing exceptions are swallowed, leaving that layer
        // blank for the frame.
        try {
            if (!bitmap.isRecycled()) {
                this.imagePaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, x, y, this.imagePaint);
            }
        } catch (Exception ex) {
        }
    }

    private void drawMatrixSafely(final Bitmap bitmap, final Matrix matrix, final int alpha, final Canvas canvas) {
        try {
            if (!bitmap.isRecycled()) {
                Bitmap bm;
                // The circle mask is applied here, so placeholder and content are both cropped
                // when maskType is 1.
                if (this.maskType == 1) {
                    bm = this.makeCircle(bitmap);
                } else {
                    bm = bitmap;
                }
                this.imagePaint.setAlpha(alpha);
                canvas.drawBitmap(bm, matrix, this.imagePaint);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Computes only when the cached matrix is null, so callers must clear it whenever the box,
     * mode or content changes.
     */
    private void computeContentMatrix(final DecodedImage content, final int x, final int y, final int width, final int height) {
        if (this.contentMatrix == null) {
            switch (this.contentMode) {
                case 0: {
                    this.contentMatrix = content.getScaledMatrix(width, height, 0);
                    break;
                }
                case 1: {
                    this.contentMatrix = content.getScaledMatrix(width, height, 1);
                    break;
                }
                case 2: {
                    this.contentMatrix = content.getScaledMatrix(width, height, 2);
                    break;
                }
                default: {
                    this.contentMatrix = content.getOrientationMatrix();
                    break;
                }
            }
            this.positionMatrix(this.contentMode, x, y, width, height, content, this.contentMatrix);
        }
    }

    /**
     * Clearing the field is what ends the fade for onDraw, which then draws content at full alpha
     * and skips the placeholder unless content is missing.
     */
    private void cancelAnimation() {
        if (this.fadeAnimator != null) {
            this.fadeAnimator.cancel();
            this.fadeAnimator.removeListener((Animator.AnimatorListener) this);
            this.fadeAnimator.removeUpdateListener((ValueAnimator.AnimatorUpdateListener) this);
            this.fadeAnimator = null;
        }
    }

    /**
     * Same scheme as computeContentMatrix, but driven by placeholderContentMode and cached in
     * placeholderMatrix.
     */
    private void computePlaceholderMatrix(final DecodedImage image, final int x, final int y, final int width, final int height) {
        if (this.placeholderMatrix == null) {
            switch (this.placeholderContentMode) {
                case 0: {
                    this.placeholderMatrix = image.getScaledMatrix(width, height, 0);
                    break;
                }
                case 1: {
                    this.placeholderMatrix = image.getScaledMatrix(width, height, 1);
                    break;
                }
                case 2: {
                    this.placeholderMatrix = image.getScaledMatrix(width, height, 2);
                    break;
                }
                default: {
                    this.placeholderMatrix = image.getOrientationMatrix();
                    break;
                }
            }
            this.positionMatrix(this.placeholderContentMode, x, y, width, height, image, this.placeholderMatrix);
        }
    }

    private void clearContentMatrix() {
        this.contentMatrix = null;
    }

    private void clearPlaceholderMatrix() {
        this.placeholderMatrix = null;
    }

    /**
     * Animates fadeProgress from 0 to 1 over 350 ms; each update redraws, and the end callback
     * clears the animator.
     */
    private void startFadeAnimation() {
        (this.fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)).setDuration(350L);
        this.fadeAnimator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) this);
        this.fadeAnimator.addListener((Animator.AnimatorListener) this);
        this.fadeAnimator.start();
    }

    /**
     * Acts only for URL content: it abandons the pending load, stops the fade and drops content so
     * the next draw requests it again at the current size, while a directly set image is kept.
     */
    private void resetState() {
        if (this.imageUrl != null) {
            this.onComplete();
            this.cancelAnimation();
            this.clearContentMatrix();
            this.contentRef = null;
        }
    }

    public Bitmap getBadge() {
        return this.badge;
    }

    public int getBadgeLocation() {
        return this.badgeLocation;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public float getBorderWidth() {
        return this.borderWidth;
    }

    public int getContentMode() {
        return (int) this.contentMode;
    }

    public Bitmap getImage() {
        return (this.image != null) ? this.image.getBitmap() : null;
    }

    public ImageRequestOptions getImageRequestOptions() {
        return this.requestOptions;
    }

    public URL getImageURL() {
        return this.imageUrl;
    }

    public int getMaskType() {
        return (int) this.maskType;
    }

    public int getPlaceholderBackgroundColor() {
        return this.placeholderBackgroundColor;
    }

    public int getPlaceholderContentMode() {
        return (int) this.placeholderContentMode;
    }

    public Bitmap getPlaceholderImage() {
        return (this.placeholderImage != null) ? this.placeholderImage.getBitmap() : null;
    }

    /**
     * May be called off the UI thread, so all state changes are posted to the view's thread.
     */
    @Override
    public void imageRequestDidComplete(final ImageRequest request, final DecodedImage image, final Throwable err) {
        this.post((Runnable) new Runnable() {
            @Override
            public void run() {
                // Stale completions, such as one arriving after setImageURL switched URLs, fail
                // this identity check and are ignored.
                if (ImageView.this.pendingRequest == request) {
                    ImageView.this.pendingRequest = null;
                    ImageView.this.contentRef = ((image != null) ? new SoftReference<DecodedImage>(image) : null);
                    // A failure leaves contentRef null and sets loadFailed, so onDraw shows the
                    // placeholder instead of retrying in a loop.
                    ImageView.this.loadFailed = (err != null);
                    ImageView.this.clearContentMatrix();
                    if (image != null) {
                        // skip the fade when a request was issued while a fade was running
                        if (ImageView.this.fadeCount >= 1) {
                            ImageView.this.fadeCount = 0;
                            ImageView.this.cancelAnimation();
                            ImageView.this.invalidate();
                        } else {
                            ImageView.this.startFadeAnimation();
                        }
                    } else {
                        ImageView.this.cancelAnimation();
                        ImageView.this.invalidate();
                    }
                }
            }
        });
    }

    /**
     * Draws on the full view bounds, not the padded box; mask types other than 0 and 1 draw no
     * border.
     */
    protected void drawBorder(final Canvas canvas, final Paint paint, final int maskType) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        switch (maskType) {
            case 0: {
                canvas.drawRect(0.0f, 0.0f, (float) width, (float) height, paint);
                break;
            }
            case 1: {
                // The circle is inset by half the stroke so the stroke stays inside the view:
                // 100x80 with stroke 4 gives radius min(50-2, 40-2) = 38.
                final float halfStroke = paint.getStrokeWidth() * 0.5f;
                final float hw = (float) (width / 2);
                final float hh = (float) (height / 2);
                canvas.drawCircle(hw, hh, Math.min(hw - halfStroke, hh - halfStroke), paint);
                break;
            }
        }
    }

    /**
     * The last two arguments are right and bottom coordinates; onDraw passes x + width and y +
     * height.
     */
    protected void drawClipRect(@NonNull final Canvas canvas, @NonNull final Paint paint, final int x, final int y, final int width, final int height) {
        canvas.drawRect((float) x, (float) y, (float) width, (float) height, paint);
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Clears the finished animator so onDraw stops blending.
        this.cancelAnimation();
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
    }

    @Override
    public void onAnimationStart(final Animator animation) {
    }

    /**
     * Each frame stores the new progress and redraws; onDraw turns it into complementary alphas.
     */
    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        this.fadeProgress = (float) animation.getAnimatedValue();
        this.invalidate();
    }

    /**
     * Does nothing when no request is pending; otherwise it clears content, failure and fade state
     * before handing the request to ImageManager.submit.
     */
    @Override
    public void onComplete() {
        final ImageRequest request = this.pendingRequest;
        if (request != null) {
            this.pendingRequest = null;
            this.contentRef = null;
            this.loadFailed = false;
            this.clearContentMatrix();
            this.cancelAnimation();
            this.invalidate();
            ImageManager.getInstance().submit(request);
        }
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        this.resetState();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.resetState();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int x = this.getPaddingLeft();
        final int y = this.getPaddingTop();
        // The padded box is clamped at zero so padding larger than the view never yields a
        // negative size.
        final int width = Math.max(this.getWidth() - this.getPaddingRight() - x, 0);
        final int height = Math.max(this.getHeight() - this.getPaddingBottom() - y, 0);
        // During a fade the alphas sum to 255: progress 0.4 gives content 102 and placeholder 153;
        // outside a fade both are opaque.
        final int imgAlpha = (this.fadeAnimator != null) ? ((int) (255.0f * this.fadeProgress)) : 255;
        final int placeholderAlpha = (this.fadeAnimator != null) ? (255 - imgAlpha) : 255;
        // The background color counts only if its alpha byte is nonzero, so fully transparent
        // colors draw nothing.
        final boolean usePlaceholderBgColor = (this.placeholderBackgroundColor & 0xff000000) != 0x0;
        DecodedImage image = this.getContentImage();
        // All four conditions are needed: without the pendingRequest check every frame would start
        // a new load, and without loadFailed a failing URL would be retried on every draw.
        if (this.imageUrl != null && image == null && this.pendingRequest == null && !this.loadFailed) {
            image = this.requestContentImage(this.imageUrl, width, height, (int) this.contentMode);
            this.contentRef = new SoftReference<DecodedImage>(image);
        }
        // The placeholder shows while content is missing and stays under the content for the whole
        // fade.
        if ((image == null || this.fadeAnimator != null) && (this.placeholderImage != null || usePlaceholderBgColor)) {
            if (usePlaceholderBgColor) {
                this.imagePaint.setColor(this.placeholderBackgroundColor);
                this.drawClipRect(canvas, this.imagePaint, x, y, x + width, y + height);
            }
            if (this.placeholderImage != null) {
                this.computePlaceholderMatrix(this.placeholderImage, x, y, width, height);
                this.drawMatrixSafely(this.placeholderImage.getBitmap(), this.placeholderMatrix, placeholderAlpha, canvas);
            }
        }
        // Content is drawn whenever it is available, at the faded alpha during a fade.
        if (image != null || (this.fadeAnimator != null && image != null)) {
            this.computeContentMatrix(image, x, y, width, height);
            this.drawMatrixSafely(image.getBitmap(), this.contentMatrix, imgAlpha, canvas);
        }
        // Shared strokePaint is reconfigured per view before drawing, because other instances may
        // have changed it.
        if (this.borderWidth > 0.0f) {
            ImageView.strokePaint.setStrokeWidth(this.borderWidth);
            ImageView.strokePaint.setColor(this.borderColor);
            this.drawBorder(canvas, ImageView.strokePaint, (int) this.maskType);
        }
        if (this.badge != null) {
            float px = 0.0f;
            float py = 0.0f;
            final int bw = this.badge.getWidth();
            final int bh = this.badge.getHeight();
            switch (this.badgeLocation) {
                case 0: {
                    px = x;
                    py = y;
                    break;
                }
                case 1: {
                    px = x + width - bw;
                    py = y;
                    break;
                }
                case 2: {
                    px = x + width - bw;
                    py = y + height - bh;
                    break;
                }
                case 3: {
                    px = x;
                    py = y + height - bh;
                    break;
                }
                case 4: {
                    // Integer division centers the badge: a 100-wide box at x=0 with a 20-wide
                    // badge gives px = 40.
                    px = x + (width - bw) / 2;
                    py = y + (height - bh) / 2;
                    break;
                }
            }
            // The badge uses the content alpha, so it fades in with the content.
            this.drawBitmapSafely(this.badge, px, py, imgAlpha, canvas);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // A new layout box invalidates the content and placeholder matrices, which hold absolute
        // offsets.
        if (changed) {
            this.clearContentMatrix();
            this.clearPlaceholderMatrix();
            this.invalidate();
        }
    }

    /**
     * Exact specs are taken as given. Otherwise the size is the content size plus padding, at
     * least the suggested minimum, and capped at the spec size when the mode is AT_MOST.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        if (widthMode != MeasureSpec.EXACTLY) {
            // Only already available content contributes to size, so before a load completes the
            // view measures as padding alone, floored at the suggested minimum.
            final DecodedImage image = this.getContentImage();
            width = this.getPaddingLeft() + width + ((image != null) ? image.getDisplayHeight() : 0) + this.getPaddingRight();
            width = Math.max(width, this.getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        } else {
            width = widthSize;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            final DecodedImage image = this.getContentImage();
            height = this.getPaddingTop() + height + ((image != null) ? image.getDisplayWidth() : 0) + this.getPaddingBottom();
            height = Math.max(height, this.getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        } else {
            height = heightSize;
        }
        this.setMeasuredDimension(width, height);
    }

    /**
     * URL content is dropped so it is requested again for the new size on the next draw.
     */
    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        this.resetState();
    }

    public void setBadge(final int resId) {
        this.setBadge((resId != 0) ? BitmapFactory.decodeResource(this.getResources(), resId) : null);
    }

    public void setBadge(final Bitmap badge) {
        if (badge != this.badge) {
            this.badge = badge;
            this.invalidate();
        }
    }

    /**
     * Values outside 0..4 are rejected with IllegalArgumentException.
     */
    public void setBadgeLocation(final int location) {
        if (location < 0 || location > 4) {
            throw new IllegalArgumentException();
        }
        if (location != this.badgeLocation) {
            this.badgeLocation = location;
            this.invalidate();
        }
    }

    public void setBorderColor(final int color) {
        if (this.borderColor != color) {
            this.borderColor = color;
            this.invalidate();
        }
    }

    public void setBorderWidth(final float width) {
        if (this.borderWidth != width) {
            this.borderWidth = width;
            this.invalidate();
        }
    }

    /**
     * Unit 1 is density-independent pixels: 2 dips at density 3 gives a 6-pixel border.
     */
    public void setBorderWidthDips(final float dips) {
        this.setBorderWidth(TypedValue.applyDimension(1, dips, this.getResources().getDisplayMetrics()));
    }

    /**
     * Only the matrix is cleared; already loaded content is kept and re-fitted under the new mode.
     */
    public void setContentMode(final int mode) {
        if (mode < 0 || mode > 11) {
            throw new IllegalArgumentException();
        }
        if (this.contentMode != mode) {
            this.contentMode = (byte) mode;
            this.clearContentMatrix();
            this.invalidate();
        }
    }

    /**
     * Compares bitmaps by identity, so passing the current bitmap again is a no-op.
     */
    public void setImage(final Bitmap image) {
        if (this.getImage() != image) {
            this.onComplete();
            this.image = new DecodedImage(image);
            this.contentRef = new SoftReference<DecodedImage>(this.image);
            // Clearing the URL stops onDraw from loading over the directly set image.
            this.imageUrl = null;
            this.loadFailed = false;
            this.fadeCount = 0;
            this.cancelAnimation();
            this.clearContentMatrix();
            this.invalidate();
        }
    }

    public void setImageResource(final int resId) {
        this.setImage(BitmapFactory.decodeResource(this.getResources(), resId));
    }

    /**
     * URLs are compared by reference, so an equal but distinct URL object also triggers a reload.
     */
    public void setImageURL(final URL imageUrl) {
        // the same URL is reloaded when its previous load failed
        final boolean changed = this.imageUrl != imageUrl || this.loadFailed;
        if (changed) {
            this.onComplete();
            this.imageUrl = imageUrl;
            this.contentRef = null;
            this.image = null;
            this.loadFailed = false;
            this.fadeCount = 0;
            this.cancelAnimation();
            this.clearContentMatrix();
            this.invalidate();
        }
    }

    /**
     * Not range-checked; in the drawing code only 1 masks content, and only 0 and 1 draw a border.
     */
    public void setMaskType(final int type) {
        if (this.maskType != type) {
            this.maskType = (byte) type;
            this.invalidate();
        }
    }

    /**
     * Stopping the fade makes already loaded content appear at full alpha at once.
     */
    public void setPlaceholderBackgroundColor(final int color) {
        if (this.placeholderBackgroundColor != color) {
            this.placeholderBackgroundColor = color;
            this.cancelAnimation();
            this.invalidate();
        }
    }

    /**
     * Values outside 0..11 are rejected with IllegalArgumentException.
     */
    public void setPlaceholderContentMode(final int mode) {
        if (mode < 0 || mode > 11) {
            throw new IllegalArgumentException();
        }
        if (this.placeholderContentMode != mode) {
            this.placeholderContentMode = (byte) mode;
            this.clearPlaceholderMatrix();
            this.invalidate();
        }
    }

    public void setPlaceholderImage(final int resId) {
        this.setPlaceholderImage((resId != 0) ? BitmapFactory.decodeResource(this.getResources(), resId) : null);
    }

    /**
     * Compares against the current placeholder bitmap by identity, and rebuilds the placeholder
     * matrix and stops any fade when it changes.
     */
    public void setPlaceholderImage(final Bitmap placeholderImage) {
        if (this.getPlaceholderImage() != placeholderImage) {
            this.placeholderImage = ((placeholderImage != null) ? new DecodedImage(placeholderImage) : null);
            this.cancelAnimation();
            this.clearPlaceholderMatrix();
            this.invalidate();
        }
    }
}
