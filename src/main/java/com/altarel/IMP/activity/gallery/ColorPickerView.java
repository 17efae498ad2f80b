/*
 * Draws a hue and saturation wheel into an off-screen bitmap below a brightness seek bar, and lets
 * touches on that bitmap pick a color. The bitmap and its placement are rebuilt lazily in
 * dispatchDraw whenever mIsGeometryValid has been cleared by a layout change, an alpha change or
 * detaching. A picked pixel is stored in mColor, while brightness is kept separately in
 * mBrightness, driven by the seek bar or by setSelectedColor. The two are merged with the alpha
 * level only when the listener is notified. The pointer ring is placed by turning mColor's hue and
 * saturation back into polar coordinates around the bitmap center.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.DrawableIds;

/**
 * A view that allows the user to pick a color by swiping or clicking on a bitmap
 * that was drawn with a circular gradient.
 */
public class ColorPickerView extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    /**
     * Corner radius, in pixels, of the rounded rectangle the gradient is painted into.
     */
    private static final float CORNER_RADIUS = 7;
    /**
     * Seek bar maximum, so progress runs from 0 to 100.
     */
    private static final int BRIGHTNESS_SEEK_BAR_RANGE = 100;
    /**
     * Brightness is the HSV value component, kept between MIN_BRIGHTNESS and MAX_BRIGHTNESS.
     */
    private static final float MAX_BRIGHTNESS = 1.0f;
    private static final float MIN_BRIGHTNESS = 0.05f;

    /**
     * Upper bound for the alpha level and its default.
     */
    private static final int MAX_COLOR_VALUE = 255;

    /**
     * Touch area in bitmap-local coordinates, inset from the bitmap edges; touches outside it are
     * ignored.
     */
    private RectF mColorPickerTouchableRect;
    /**
     * Recycled and recreated by validateGeometryData, and recycled again on detach.
     */
    private Bitmap mPickerBitmap;
    /**
     * Supplies hue and saturation for the pointer and the reported color; its own value component
     * is replaced by mBrightness when reporting.
     */
    private int mColor;
    private int mColorPointerStrokeWidth;
    private int mColorPointerStrokeColor;
    private int mColorPointerRadius;
    /**
     * Alpha from 0 to 255, applied only to the color handed to the listener.
     */
    private int mColorAlphaLevel;
    private OnColorPickListener mListener;
    private Paint mColorPointerPaint;
    private int mPickerViewMinimumWidth;
    private int mPickerViewMinimumHeight;
    private int mSeekBarTopPadding;
    private int mSeekBarBottomPadding;
    private int mColorPickerHorizontalPadding;
    private int mSeekBarHorizontalPadding;

    private SeekBar mBrightnessSeekBar;

    /**
     * Current HSV value used for reported colors, set by the seek bar or clamped by
     * setSelectedColor.
     */
    private float mBrightness;

    /**
     * Half the bitmap diagonal; it is both the radial gradient's radius and the distance that full
     * saturation maps to.
     */
    private float mRadius;
    /**
     * Cleared to force the bitmap and its coordinates to be rebuilt on the next draw.
     */
    private boolean mIsGeometryValid;
    /**
     * Bitmap origin and center in view coordinates, set by validateGeometryData.
     */
    private int mPickerBitmapTop;
    private int mPickerBitmapLeft;
    private int mPickerBitmapCenterX;
    private int mPickerBitmapCenterY;
    /**
     * Bitmap bounds in view coordinates, used to hide the pointer and to shift touches into bitmap
     * space.
     */
    private RectF mBitmapViewRect;
    /**
     * Reused by dispatchDraw on every frame rather than allocated per draw.
     */
    private final float[] mTempColorHSV = new float[3];
    private final RectF mColorPointerCoords = new RectF();

    /**
     * Callback interface invoked when a color gets picked.
     */
    interface OnColorPickListener {
        void onColorPick(int color); // gets called whenever the picked color or the brightness changes
    }

    public ColorPickerView(Context context) {
        this(context, null, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * @return the alpha level set for the selected color
     */
    public int getColorAlphaLevel() {
        return mColorAlphaLevel;
    }

    /**
     * @return the listener registered for color picking results.
     */
    public OnColorPickListener getOnColorPickListener() {
        return mListener;
    }

    /**
     * @return the currently selected color.
     */
    public int getSelectedColor() {
        return mColor;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as from updateBrightnessSeekBarProgress, arrive
        // with fromUser false, so they neither recompute brightness nor notify the listener.
        // Mapping examples: progress 0 gives 1.0, progress 50 gives 0.05 + 0.95 * 0.5 = 0.525, and
        // progress 100 gives 0.05.
        if (fromUser) {
            // our max is 100 while brightness ranges from MIN_BRIGHTNESS to MAX_BRIGHTNESS (inverted)...
            mBrightness = MIN_BRIGHTNESS + (MAX_BRIGHTNESS - MIN_BRIGHTNESS) * (1 - progress / (float) BRIGHTNESS_SEEK_BAR_RANGE);
            reportColorChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not implemented
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // not implemented
    }

    /**
     * Sets the alpha level (transparency) for the selected color.
     *
     * @param alpha alpha level (in the range [0,255]).
     */
    public void setColorAlphaLevel(int alpha) {
        // Rebuilds the geometry on the next draw; the alpha only shows up in colors passed to the
        // listener.
        mColorAlphaLevel = alpha;
        invalidateGeometry();
    }

    /**
     * Sets listener receiving color picking results.
     *
     * @param listener the callback interface to be triggered when the user selects a new color.
     */
    public void setOnColorPickListener(OnColorPickListener listener) {
        mListener = listener;
    }

    /**
     * Changes the current color selection
     *
     * @param color the new color to be set
     */
    public void setSelectedColor(int color) {
        // No listener is notified here; only the stored color, the brightness and the seek bar
        // change.
        mColor = color;

        float[] selectedColorHSV = new float[3];
        Color.colorToHSV(color, selectedColorHSV);

        // Clamps the value component, so black (value 0) becomes brightness 0.05.
        mBrightness = Math.min(Math.max(selectedColorHSV[2], MIN_BRIGHTNESS), MAX_BRIGHTNESS);

        float[] hsv = selectedColorHSV;

        // Tints the seek bar with the hue and saturation at full value, independent of the chosen
        // brightness.
        hsv[2] = 1.0f;
        updateBrightnessSeekBarColor(Color.HSVToColor(hsv));
        // Inverse of the mapping in onProgressChanged: brightness 0.525 gives (0.525 - 0.05) /
        // 0.95 = 0.5, and 1 - 0.5 = 0.5, which becomes progress 50.
        updateBrightnessSeekBarProgress(1.0f - (mBrightness - MIN_BRIGHTNESS) / (MAX_BRIGHTNESS - MIN_BRIGHTNESS));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The seek bar child is drawn first; the bitmap and pointer are painted below it
        // afterwards.
        super.dispatchDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Nothing to draw before the view has a size, and the geometry would be meaningless.
        if (width == 0 || height == 0) {
            return;
        }

        // The bitmap is built lazily, here, once the real size is known.
        if (!mIsGeometryValid) {
            validateGeometryData(width, height);
        }

        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            canvas.drawBitmap(mPickerBitmap, mPickerBitmapLeft, mPickerBitmapTop, null);

            Color.colorToHSV(mColor, mTempColorHSV);

            // translate to cartesian coords
            float rad = (float) Math.toRadians(mTempColorHSV[0]);
            int x = mPickerBitmapCenterX + (int) (-Math.cos(rad) * mTempColorHSV[1] * mRadius);
            int y = mPickerBitmapCenterY + (int) (-Math.sin(rad) * mTempColorHSV[1] * mRadius);

            // Because mRadius is half the diagonal, highly saturated hues can map outside the
            // rectangle; the pointer is then not drawn.
            if (mBitmapViewRect.contains(x, y)) {
                // The oval spans mColorPointerRadius in each direction, so shifting by half of it
                // centers the ring on the computed point.
                x -= mColorPointerRadius / 2;
                y -= mColorPointerRadius / 2;

                mColorPointerCoords.set(x, y, x + mColorPointerRadius, y + mColorPointerRadius);
                canvas.drawOval(mColorPointerCoords, mColorPointerPaint);
            }
        }
    }

    /**
     * Sets the defaults, lets XML attributes override them, then builds the pointer paint and the
     * brightness seek bar and adds it as the only child.
     */
    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false);

        final Drawable thumb = ContextCompat.getDrawable(context, DrawableIds.brightnessThumb);

        // By default both the picker and the seek bar are padded by half the thumb width, so a
        // thumb centered on either end of the track stays within the view.
        int colorPickerHorizontalPadding = thumb.getIntrinsicWidth() / 2;

        mColorPointerStrokeWidth = 5;
        mColorPointerStrokeColor = Color.BLACK;
        mColorPointerRadius = 35;
        mColorAlphaLevel = MAX_COLOR_VALUE;
        mPickerViewMinimumHeight = 0;
        mPickerViewMinimumWidth = 0;
        mSeekBarTopPadding = 15;
        mSeekBarBottomPadding = 15;
        mColorPickerHorizontalPadding = colorPickerHorizontalPadding;
        mSeekBarHorizontalPadding = colorPickerHorizontalPadding;

        // attrs is null when the view is built from code, in which case the defaults above stay.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.colorPickerView);

            try {
                mColorPointerStrokeWidth = (int) a.getDimension(AttributeIds.colorPointerStrokeWidth, mColorPointerStrokeWidth);
                mColorPointerStrokeColor = a.getColor(AttributeIds.colorPointerStrokeColor, mColorPointerStrokeColor);
                mColorPointerRadius = (int) a.getDimension(AttributeIds.colorPointerRadius, mColorPointerRadius);
                mColorAlphaLevel = a.getInteger(AttributeIds.colorAlphaLevel, mColorAlphaLevel);
                // Keeps an XML alpha within 0 to 255.
                mColorAlphaLevel = Math.min(Math.max(0, mColorAlphaLevel), MAX_COLOR_VALUE);
                // The single minimum-size attribute sets both the minimum height and the minimum
                // width.
                mPickerViewMinimumHeight = (int) a.getDimension(AttributeIds.pickerViewMinimumSize, mPickerViewMinimumHeight);
                mPickerViewMinimumWidth = (int) a.getDimension(AttributeIds.pickerViewMinimumSize, mPickerViewMinimumWidth);
                mColorPickerHorizontalPadding = (int) a.getDimension(AttributeIds.colorPickerHorizontalPadding, mColorPickerHorizontalPadding);
                mSeekBarTopPadding = (int) a.getDimension(AttributeIds.seekBarTopPadding, mSeekBarTopPadding);
                mSeekBarBottomPadding = (int) a.getDimension(AttributeIds.seekBarBottomPadding, mSeekBarBottomPadding);
                mSeekBarHorizontalPadding = (int) a.getDimension(AttributeIds.seekBarHorizontalPadding, mSeekBarHorizontalPadding);
            } catch (Exception e) {
                // ignore
            } finally {
                // The TypedArray is returned to the pool even if reading an attribute throws.
                a.recycle();
            }
        }

        // A stroked, antialiased paint used to draw the pointer as a ring rather than a filled
        // disc.
        mColorPointerPaint = new Paint();
        mColorPointerPaint.setAntiAlias(true);
        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setStrokeWidth(mColorPointerStrokeWidth);
        mColorPointerPaint.setColor(mColorPointerStrokeColor);

        mColorPickerTouchableRect = new RectF();
        mBitmapViewRect = new RectF();

        // setup the seekbar for controlling the brightness.
        mBrightnessSeekBar = new SeekBar(context);
        // Draws the track as one piece behind the thumb instead of splitting it around the thumb.
        mBrightnessSeekBar.setSplitTrack(false);
        mBrightnessSeekBar.setPadding(mSeekBarHorizontalPadding, mSeekBarTopPadding, mSeekBarHorizontalPadding,
                mSeekBarBottomPadding);
        mBrightnessSeekBar.setThumb(thumb);
        mBrightnessSeekBar.setMax(BRIGHTNESS_SEEK_BAR_RANGE);
        mBrightnessSeekBar.setProgress(BRIGHTNESS_SEEK_BAR_RANGE);

        // override the default layout parameters, 
        // so that we're able to center the view.

        mBrightnessSeekBar.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        mBrightnessSeekBar.setOnSeekBarChangeListener(this);

        // Progress layer: a solid color clipped horizontally from the left according to the
        // drawable level.
        ClipDrawable progress = new ClipDrawable(
                new ColorDrawable(ResourcesCompat.getColor(getResources(), ColorIds.brightnessProgress, context.getTheme())),
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        // White on the left and black on the right, which matches the inverted mapping where
        // progress 0 means full brightness.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.WHITE, Color.BLACK});

        background.setCornerRadius(10);

        // The inset narrows the gradient vertically to a 13-pixel margin top and bottom.
        Drawable[] progressDrawables = {
                // gradient background with vertical insets
                new InsetDrawable(background, 0, 13, 0, 13),
                // the clipped progress on top of the background
                progress
        };

        LayerDrawable progressDrawable = new LayerDrawable(progressDrawables);

        mBrightnessSeekBar.setProgressDrawable(progressDrawable);

        // The seek bar is this group's only child, and measure and layout position it explicitly.
        addView(mBrightnessSeekBar);
    }

    /**
     * Marks the geometry stale and requests a redraw so dispatchDraw rebuilds the bitmap.
     */
    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    /**
     * Takes hue and saturation from mColor and replaces its value with mBrightness. For example,
     * pure red with brightness 0.5 and alpha 128 gives a half-intensity red at alpha 128.
     */
    private int getColorWithAlphaLevel() {
        float[] hsvColor = new float[3];
        Color.colorToHSV(mColor, hsvColor);
        hsvColor[2] = mBrightness;

        return Color.HSVToColor(mColorAlphaLevel, hsvColor);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the bitmap memory; clearing the flag makes a reattached view rebuild it on its
        // next draw.
        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            mPickerBitmap.recycle();
        }
        mIsGeometryValid = false;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both layoutWidth and offsetX are in the view's own coordinates, since the child is laid
        // out relative to this group.
        int paddingLeft = getPaddingLeft();
        int layoutWidth = right - left - getPaddingRight();
        int offsetY = getPaddingTop();

        // we center the seekbar horizontally
        // and keep to the top boundaries.

        int measuredWidth = mBrightnessSeekBar.getMeasuredWidth();
        int measuredHeight = mBrightnessSeekBar.getMeasuredHeight();

        // Centers the seek bar in the padded width. With width 500, padding 20 on each side and a
        // measured width of 460, offsetX = 20 + (480 - 20 - 460) / 2 = 20.
        int offsetX = paddingLeft + (layoutWidth - paddingLeft - measuredWidth) / 2;

        mBrightnessSeekBar.layout(offsetX, offsetY, offsetX + measuredWidth, offsetY + measuredHeight);

        // A changed size invalidates the bitmap dimensions, so it is rebuilt.
        if (changed) {
            invalidateGeometry();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The seek bar is measured against this view's own specs, and its MATCH_PARENT width makes
        // it take the available width.
        measureChild(mBrightnessSeekBar, widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        // Without an exact width, the view wants its padding plus the wider of the seek bar and
        // the minimum picker width, capped by an AT_MOST limit.
        if (widthMode != MeasureSpec.EXACTLY) {
            measuredWidth += getPaddingLeft();
            measuredWidth += Math.max(mBrightnessSeekBar.getMeasuredWidth(), mPickerViewMinimumWidth);
            measuredWidth += getPaddingRight();

            measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        } else {
            measuredWidth = widthSize;
        }

        // The wanted height stacks the seek bar above the minimum picker height, plus vertical
        // padding.
        if (heightMode != MeasureSpec.EXACTLY) {
            measuredHeight += getPaddingTop();
            measuredHeight += mBrightnessSeekBar.getMeasuredHeight();
            measuredHeight += mPickerViewMinimumHeight;
            measuredHeight += getPaddingBottom();

            measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        } else {
            measuredHeight = heightSize;
        }

        // Carries the child's too-small state into this view's measured state, shifting it into
        // the height bits for the height.
        int childMeasuredState = combineMeasuredStates(0, mBrightnessSeekBar.getMeasuredState());

        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, childMeasuredState),
                resolveSizeAndState(measuredHeight, heightMeasureSpec, (childMeasuredState << MEASURED_HEIGHT_STATE_SHIFT)));
    }

    private void reportColorChanged() {
        // Without a listener, a change only updates internal state.
        if (mListener != null) {
            mListener.onColorPick(getColorWithAlphaLevel());
        }
    }

    private void updateBrightnessSeekBarColor(int color) {
        Drawable bg = mBrightnessSeekBar.getBackground();

        // The seek bar may have no background drawable, hence the null check.
        if (bg != null) {
            // MULTIPLY tints the white-to-black track with the hue, while SRC_IN fills the thumb's
            // shape with the solid color.
            bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        Drawable progress = mBrightnessSeekBar.getProgressDrawable();

        if (progress != null) {
            progress.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        Drawable thumb = mBrightnessSeekBar.getThumb();

        if (thumb != null) {
            thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * progress is a fraction from 0 to 1, truncated to an integer; for example 0.5 becomes 50.
     */
    private void updateBrightnessSeekBarProgress(float progress) {
        if (mBrightnessSeekBar != null) {
            float seekBarProgress = progress * BRIGHTNESS_SEEK_BAR_RANGE;
            mBrightnessSeekBar.setProgress((int) seekBarProgress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Only down and move events pick a color; the method always returns true so it keeps
        // receiving the rest of the gesture.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int eventX = (int) event.getX();
            int eventY = (int) event.getY();

            // Shifts the touch into bitmap-local coordinates so it can index the bitmap directly.
            eventX -= mBitmapViewRect.left;
            eventY -= mBitmapViewRect.top;

            // The inset touchable rect keeps the coordinates passed to getPixel inside the bitmap.
            if ((mPickerBitmap != null) && !mPickerBitmap.isRecycled() && mColorPickerTouchableRect.contains(eventX, eventY)) {
                // The pixel already blends the hue and the white overlay, so it carries hue and
                // saturation; brightness stays separate in mBrightness.
                int pickedColor = mPickerBitmap.getPixel(eventX, eventY);

                updateBrightnessSeekBarColor(pickedColor);

                mColor = pickedColor;

                invalidate();

                reportColorChanged();
            }
        }

        return true;
    }

    /**
     * Sets mIsGeometryValid only when the space below the seek bar is positive in both directions;
     * otherwise the flag stays false and the next draw tries again.
     */
    private void validateGeometryData(int width, int height) {
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();

        // Height left for the picker under the seek bar and within the vertical padding.
        int colorPickerPlaceHolderHeight = height - bottomPadding - topPadding - mBrightnessSeekBar.getHeight();

        int colorPickerBitmapWidth = width - leftPadding - rightPadding - 2 * mColorPickerHorizontalPadding;

        if (colorPickerBitmapWidth > 0 && colorPickerPlaceHolderHeight > 0) {
            int mPickerViewMinimumWidth = this.mPickerViewMinimumWidth;
            if (mPickerViewMinimumWidth != 0) {
                // A nonzero minimum can make the bitmap larger than the space available.
                colorPickerBitmapWidth = Math.max(mPickerViewMinimumWidth, colorPickerBitmapWidth);
            }

            int colorPickerBitmapHeight = colorPickerPlaceHolderHeight;
            int mPickerViewMinimumHeight = this.mPickerViewMinimumHeight;
            if (mPickerViewMinimumHeight != 0) {
                colorPickerBitmapHeight = Math.max(mPickerViewMinimumHeight, colorPickerPlaceHolderHeight);
            }

            // integer division, the center is a whole pixel
            float centerX = colorPickerBitmapWidth / 2;
            float centerY = colorPickerBitmapHeight / 2;

            // Half the diagonal. For a 400 by 300 bitmap, sqrt(160000 + 90000) / 2 = 250, so full
            // hue is reached only toward the corners.
            mRadius = (float) (Math.sqrt(colorPickerBitmapWidth * colorPickerBitmapWidth + colorPickerBitmapHeight * colorPickerBitmapHeight) / 2.f);

            // Twelve hues 30 degrees apart, plus a closing entry so the sweep wraps smoothly.
            int numColorComponents = 12 + 1; // repeat the first color at the end
            int[] colors = new int[numColorComponents];
            float[] hsv = new float[]{0, 1, 1};

            // generates the hues, starting at 180 degrees in steps of 30 degrees
            for (int i = 0; i < numColorComponents; ++i) {
                // Gives hues 180, 210, ..., 330, 0, ..., 150, and 180 again at index 12.
                int deg = (180 + i * 30) % 360;
                hsv[0] = deg;
                colors[i] = Color.HSVToColor(hsv);
            }

            colors[colors.length - 1] = colors[0]; // duplicate the first color at position [length - 1]

            // With null positions, the colors are spread evenly around the full circle.
            SweepGradient sweepGradient = new SweepGradient(centerX, centerY, colors, null);
            // Opaque white at the center fades to transparent at mRadius; drawn over the hues with
            // SRC_OVER, it makes saturation rise with distance from the center.
            RadialGradient radialGradient = new RadialGradient(centerX, centerY, mRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setShader(composeShader);

            // The bitmap sits directly below the seek bar and is inset by the picker's horizontal
            // padding.
            mPickerBitmapTop = topPadding + mBrightnessSeekBar.getHeight();
            mPickerBitmapLeft = leftPadding + mColorPickerHorizontalPadding;
            mPickerBitmapCenterX = mPickerBitmapLeft + (int) centerX;
            mPickerBitmapCenterY = mPickerBitmapTop + (int) centerY;

            mBitmapViewRect.set(mPickerBitmapLeft,
                    mPickerBitmapTop,
                    mPickerBitmapLeft + colorPickerBitmapWidth,
                    mPickerBitmapTop + colorPickerBitmapHeight);

            // Half the pointer size plus 5 pixels; with the default 35, this is 17 + 5 = 22 after
            // integer division.
            float insetForTouchableRect = mColorPointerRadius / 2 + 5;

            mColorPickerTouchableRect.set(insetForTouchableRect,
                    insetForTouchableRect,
                    colorPickerBitmapWidth - insetForTouchableRect,
                    colorPickerPlaceHolderHeight - insetForTouchableRect);

            // Frees the previous bitmap before replacing it.
            if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
                mPickerBitmap.recycle();
            }

            mPickerBitmap = Bitmap.createBitmap(colorPickerBitmapWidth, colorPickerBitmapHeight, Bitmap.Config.ARGB_8888);

            RectF bitmapCanvasRect = new RectF();
            bitmapCanvasRect.set(0, 0, colorPickerBitmapWidth, colorPickerPlaceHolderHeight);

            Canvas bitmapCanvas = new Canvas(mPickerBitmap);
            // Only the rounded rectangle is painted, so the corners outside it stay transparent.
            bitmapCanvas.drawRoundRect(bitmapCanvasRect, CORNER_RADIUS, CORNER_RADIUS, paint);

            mIsGeometryValid = true;
        }
    }
}
