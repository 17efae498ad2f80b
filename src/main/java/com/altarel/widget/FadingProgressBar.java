package com.altarel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning progress ring with an optional text (such as a percentage) in its middle, which fades
 * in when shown and out when hidden.
 */
public class FadingProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final ValueAnimator spinner = ValueAnimator.ofFloat(0f, 360f);
    private long showAnimationDuration = 300;
    private long hideAnimationDuration = 300;
    private String text;
    private float angle;

    public FadingProgressBar(Context context) {
        this(context, null);
    }

    public FadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(12 * density);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setShowAnimationDuration(long duration) {
        showAnimationDuration = duration;
    }

    public void setHideAnimationDuration(long duration) {
        hideAnimationDuration = duration;
    }

    /**
     * Fades the bar in and starts the ring spinning.
     */
    public void show() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(showAnimationDuration).withEndAction(null);
        if (!spinner.isStarted()) {
            spinner.start();
        }
    }

    /**
     * Fades the bar out; the ring stops once it is gone.
     */
    public void hide() {
        animate().cancel();
        animate().alpha(0f).setDuration(hideAnimationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                spinner.cancel();
            }
        });
    }

    /**
     * Shows the bar at once, from the ring's start.
     */
    public void start() {
        angle = 0f;
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        spinner.cancel();
        spinner.start();
    }

    /**
     * Stops the ring and hides the bar at once.
     */
    public void reset() {
        animate().cancel();
        spinner.cancel();
        angle = 0f;
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        spinner.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, angle - 90f, 270f, false, ringPaint);
        if (text != null) {
            float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, bounds.centerX(), y, textPaint);
        }
    }
}
