/*
 * The base for drawing a drawable's bitmap clipped to a shape with an optional border.
 * buildScaledBitmap center-crops the bitmap into the view area inside the border by filling
 * shaderMatrix, then passes the geometry to the subclass's layoutImage. updateShader wraps that
 * bitmap in a clamped BitmapShader for shaderPaint. setDrawable clears the shader, and the next
 * draw rebuilds it lazily. draw returns false until a BitmapDrawable and a positive size are both
 * in place.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public abstract class ShapeImageBase {

    protected int viewWidth;

    protected int viewHeight;

    protected BitmapShader shader;

    protected int borderColor = Color.BLACK;

    protected int borderWidth = 0;

    protected float alpha = 1f;

    /**
     * When true, setSize forces the view to a square of the smaller dimension.
     */
    protected boolean borderOverlay = false;

    protected Drawable drawable;

    /**
     * Maps bitmap pixels to view pixels: the crop offset, then the scale, then the border inset.
     * buildScaledBitmap rebuilds it.
     */
    protected final Matrix shaderMatrix = new Matrix();

    protected final Paint borderPaint = new Paint();

    protected final Paint shaderPaint;

    public ShapeImageBase(){
        this.borderPaint.setStyle(Paint.Style.STROKE);//border is stroke for canvas
        this.borderPaint.setAntiAlias(true);

        this.shaderPaint = new Paint();
        this.shaderPaint.setAntiAlias(true);
    }

    public Bitmap buildScaledBitmap(){
        Bitmap bitmap = getDrawableBitmap();

        if (bitmap == null) {
            // reset lets the subclass clear stale geometry when there is no usable bitmap.
            reset();
            return null;
        }

        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            reset();
            return null;
        }

        // The border is removed from both sides. For example, a 100x80 view with border 5 leaves
        // 90x70.
        final float viewEffectiveWidth = Math.round(viewWidth - 2 * borderWidth);
        final float viewEffectiveHeight = Math.round(viewHeight - 2 * borderWidth);

        final float scale;
        float dx = 0, dy = 0;

        // Cross-multiplying compares aspect ratios without division. A relatively wider bitmap
        // matches the height and centres the width with a negative dx; otherwise the width is
        // matched and dy centres. For example, 200x100 into 90x70: 14000 > 9000, so scale = 0.7
        // and dx = round((128.57 - 200)/2) = -36.
        if (bitmapWidth * viewEffectiveHeight > viewEffectiveWidth * bitmapHeight) {
            scale = viewEffectiveHeight / (float) bitmapHeight;
            dx = Math.round((viewEffectiveWidth / scale - bitmapWidth) / 2);
        } else {
            scale = viewEffectiveWidth / (float) bitmapWidth;
            dy = Math.round((viewEffectiveHeight / scale - bitmapHeight) / 2);
        }

        // Order matters here. preTranslate applies dx and dy in bitmap pixels before scaling, and
        // postTranslate shifts by the border width in view pixels afterwards.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.preTranslate(dx, dy);
        shaderMatrix.postTranslate(borderWidth, borderWidth);

        layoutImage(bitmapWidth, bitmapHeight, viewEffectiveWidth, viewEffectiveHeight, scale, dx, dy);

        return bitmap;
    }

    public abstract void layoutImage(
            int bitmapWidth,
            int bitmapHeight,
            float viewEffectiveWidth,
            float viewEffectiveHeight,
            float scale,
            float dx,
            float dy
    );

    public abstract void reset();

    public abstract void drawContent(Canvas canvas, Paint shaderPaint, Paint borderPaint);

    protected void updateShader() {
        Bitmap bitmap = buildScaledBitmap();
        if (bitmap == null) return;

        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return;

        // CLAMP extends the edge pixels beyond the bitmap bounds instead of tiling it.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.shaderPaint.setShader(shader);
    }

    protected Bitmap getDrawableBitmap() {
        // Only BitmapDrawable is supported. Any other drawable yields null, so draw returns false.
        if (this.drawable == null || !( this.drawable instanceof BitmapDrawable)) {
            return null;
        }

        return ((BitmapDrawable) this.drawable).getBitmap();
    }

    public final float getAlpha(){
        return this.alpha;
    }

    public final int getBorderWidth(){
        return this.borderWidth;
    }

    public void initAttributes(Context context, AttributeSet attrs, int defStyle){
        if (attrs != null){
            // The current field values act as defaults for attributes that are absent. siSquare
            // feeds borderOverlay, and recycle releases the TypedArray.
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, com.github.siyamed.shapeimageview.R.styleable.ShaderImageView, defStyle, 0);
            this.borderColor = typedArray.getColor(com.github.siyamed.shapeimageview.R.styleable.ShaderImageView_siBorderColor, this.borderColor);
            this.borderWidth = typedArray.getDimensionPixelSize(com.github.siyamed.shapeimageview.R.styleable.ShaderImageView_siBorderWidth, this.borderWidth);
            this.alpha = typedArray.getFloat(com.github.siyamed.shapeimageview.R.styleable.ShaderImageView_siBorderAlpha, this.alpha);
            this.borderOverlay = typedArray.getBoolean(com.github.siyamed.shapeimageview.R.styleable.ShaderImageView_siSquare, this.borderOverlay);
            typedArray.recycle();
        }

        // The paint is configured even when attrs is null, so the defaults (black, width 0, alpha
        // 1) still apply.
        this.borderPaint.setColor(borderColor);
        // Alpha in 0..1 becomes 0..255 by truncation. For example, 0.5 gives 127.5, which becomes
        // 127.
        this.borderPaint.setAlpha(Float.valueOf(255 * alpha).intValue());
        this.borderPaint.setStrokeWidth(this.borderWidth);
    }

    public final boolean isBorderOverlay() {
        return borderOverlay;
    }

    public boolean draw(Canvas canvas){
        // The shader is built lazily here on the first draw after setDrawable has cleared it.
        if (shader == null){
            updateShader();
        }

        if (shader == null || viewWidth <= 0 || viewHeight <= 0){
            return false;
        } else {
            drawContent(canvas, shaderPaint, borderPaint);
            return true;
        }
    }

    public final void setDrawable(Drawable drawable){
        this.drawable = drawable;

        this.shader = null;
        shaderPaint.setShader(null);
    }

    public void setSize(int width, int height){
        // The early return compares raw arguments with the stored size, which may have been
        // squared. After setSize(100, 80) stores 80x80, a repeat call with 100, 80 does not
        // short-circuit.
        if (this.viewWidth == width && this.viewHeight == height) return;

        this.viewWidth = width;
        this.viewHeight = height;

        if (isBorderOverlay()){
            this.viewWidth = this.viewHeight = Math.min(width,height);
        }

        // When no shader exists yet, the first draw does the layout. Otherwise only the matrix and
        // subclass geometry are recomputed, and the existing shader is kept.
        if (shader != null){
            buildScaledBitmap();
        }
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;

        if (borderPaint != null) {
            this.borderPaint.setAlpha(Float.valueOf(255*alpha).intValue());
        }
    }

    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        if (this.borderPaint != null) {
            this.borderPaint.setColor(borderColor);
        }
    }

    public final void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        if(this.borderPaint != null){
            this.borderPaint.setStrokeWidth(borderWidth);
        }
    }

    public final void setBorderOverlay(boolean borderOverlay) {
        // Changing this does not re-run sizing. It takes effect on the next setSize call whose
        // dimensions differ from the stored ones.
        this.borderOverlay = borderOverlay;
    }
}
