package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

import resources.StyleableResources;

public final class MediaTimeView extends View
{
    // constants
    private static final long DEFAULT_MAX_TIME = 60 * 60 * 1000000L;

    // state
    private long currentTime;
    private long maxTime;
    private String text;
    private float textWidth;
    private TextPaint textPaint;
    private Drawable backgroundDrawable;

    // scratch
    private Rect textBounds;
    private StringBuffer textBuffer;

    /**
     * Construct an instances of this view from an application context and
     * an AttributeSet.
     *
     * @param context The application context.
     * @param attrs A set of attributes.
     */
    public MediaTimeView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    /**
     * Construct an instance of this view from an application context, an
     * AttributeSet and a default style attribute.
     *
     * @param context The application context.
     * @param attrs A set of attributes.
     * @param defStyleAttr The default style attribute id.
     */
    public MediaTimeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.maxTime = DEFAULT_MAX_TIME;
        this.textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.BLACK);

        this.textBounds = new Rect();
        this.textBuffer = new StringBuffer(16);

        // if there are attributes, read them out
        if (attrs != null)
        {
            // get the styled attributes
            TypedArray array = context.obtainStyledAttributes(attrs, StyleableResources.mediaTimeView);

            // The typed array is recycled even if reading an attribute throws.
            try
            {
                // set the component attributes
                textPaint.setTextSize(array.getDimensionPixelSize(StyleableResources.mediaTimeViewTextSize, (int) textPaint.getTextSize()));
                // Missing attributes keep the paint's current size and the black color set above.
                textPaint.setColor(array.getColor(StyleableResources.mediaTimeViewTextColor,  textPaint.getColor()));
            }
            finally
            {
                // recycle the typed array
                array.recycle();
            }
        }
    }


    /**
     * Formats the time as a string.
     *
     * @param timeUs The time in microseconds.
     * @return The time string.
     */
    private String formatTime(long timeUs)
    {
        // Minutes are not wrapped into hours. Example: 3,725,000,000 µs gives "62:05", and the
        // default maximum of one hour gives "60:00".
        return String.format(Locale.US, "%d:%02d", timeUs / 1000000 / 60, timeUs / 1000000 % 60);
    }


    /**
     * Gets the current time.
     *
     * @return The current time in microseconds.
     */
    public long getCurrentTime()
    {
        return currentTime;
    }


    /**
     * Gets the max time.
     *
     * @return The max time in microseconds.
     */
    public long getMaxTime()
    {
        return maxTime;
    }


    /**
     * Gets the text color.
     *
     * @return The text color.
     */
    public int getTextColor()
    {
        return textPaint.getColor();
    }


    /**
     * Event handler called to draw the view.
     *
     * @param canvas The canvas in which to draw.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // cache the text if necessary
        if (text == null)
        {
            // The formatted text and its width are cached until setCurrentTime() changes the
            // value.
            text = formatTime(currentTime);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // This is the ink-bounds width from getTextBounds(), not the advance width. It is used
            // both to right-align the text and to size the background.
            textWidth = textBounds.width();
        }

        // draw the background
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // The background covers only a strip at the right edge as wide as the text plus horizontal
        // padding, not the whole view.
        int backgroundWidth = (int) (paddingLeft + textWidth + paddingRight);

        int width = getWidth();
        int height = getHeight();

        if (backgroundDrawable != null)
        {
            // The strip runs the full height and hugs the right edge, matching the right-aligned
            // text drawn next, which sits on a baseline at height minus bottom padding.
            backgroundDrawable.setBounds(width - backgroundWidth, 0, width, height);
            backgroundDrawable.draw(canvas);
        }

        // draw the time
        canvas.drawText(text,  width - paddingRight - textWidth, height - getPaddingBottom(), textPaint);
    }


    /**
     * Initializes the specified AccessibilityEvent.
     *
     * @param event The AccessibilityEvent to initialize.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MediaTimeView.class.getName());
    }


    /**
     * Initializes the specified AccessibilityNodeInfo.
     *
     * @param info The AccessibilityNodeInfo to initialize.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MediaTimeView.class.getName());
    }


    /**
     * Event handler called to layout the view.
     *
     * @param changed <b>true</b> if the size changed.
     * @param left The left bound.
     * @param top The top bound.
     * @param right The right bound.
     * @param bottom The bottom bound.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // if the size changed
        if (changed)
            invalidate();
    }


    /**
     * Event handler called to measure the view.
     *
     * @param widthMeasureSpec The width measure spec.
     * @param heightMeasureSpec The height measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // use a text string representing the maximum time to measure the view
        String s = formatTime(maxTime);
        int length = s.length();

        // The buffer is reused across measure passes; its length is reset because it keeps the
        // previous contents.
        textBuffer.setLength(0);
        for (int i = 0; i < length; ++i)
            textBuffer.append('X');

        // Every character is measured as 'X', so the reserved width fits any time up to maxTime,
        // whatever the per-digit widths. Example: "60:00" becomes "XXXXX".
        textPaint.getTextBounds(textBuffer.toString(), 0, length, textBounds);

        int w = getPaddingLeft() + textBounds.width() + getPaddingRight();
        int wh = getPaddingTop() + textBounds.height() + getPaddingBottom();

        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(wh, heightMeasureSpec));
    }


    /**
     * Sets the background drawable.
     *
     * @param drawable The background drawable.
     */
    @Override
    public void setBackground(Drawable drawable)
    {
        // Both setters store the drawable for onDraw() instead of passing it to View, so it is
        // painted only over the text strip.
        setBackgroundDrawable(drawable);
    }


    /**
     * Sets the background drawable.
     *
     * @param drawable The background drawable.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable)
    {
        this.backgroundDrawable = drawable;
        invalidate();
    }


    /**
     * Sets the current time.
     *
     * @param currentTime The current time in microseconds.
     */
    public void setCurrentTime(long currentTime)
    {
        if (this.currentTime != currentTime)
        {
            this.currentTime = currentTime;
            // Clearing the cached string makes onDraw() format and measure the new time.
            this.text = null;
            invalidate();
        }
    }


    /**
     * Sets the max time.
     *
     * @param maxTime The max time in microseconds.
     */
    public void setMaxTime(long maxTime)
    {
        if (this.maxTime != maxTime)
        {
            // Negative values clamp to 0. A new layout is needed because the number of minute
            // digits changes the measured width.
            this.maxTime = Math.max(maxTime, 0);
            requestLayout();
        }
    }


    /**
     * Sets the text color.
     *
     * @param color The text color.
     */
    public void setTextColor(int color)
    {
        textPaint.setColor(color);
        invalidate();
    }
}
