/*
 * Arranges dialog buttons either side by side in one row or stacked in a column, choosing
 * whichever fits the width it is given. onMeasure first styles every child as a short, centered
 * button and measures a single row at natural width. If that row is wider than an AT_MOST or
 * EXACTLY width, it restyles the children as tall, right-aligned buttons and measures a column
 * instead. The chosen mode is stored in stacked, and onLayout reads it, so layout always follows
 * the most recent measure pass. Both modes place children from the last one to the first.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.resources.AttributeIds;
import app.resources.DimenIds;

public final class AlertButtonsLayout extends ViewGroup {

    /**
     * Pixel gaps between adjacent visible buttons, read from XML attributes; each stays 0 when its
     * attribute is absent or there are no attrs.
     */
    private int horizontalSpacing;
    private int verticalSpacing;

    /**
     * Written only by onMeasure and read by onLayout to pick the matching placement routine.
     */
    private boolean stacked;

    public AlertButtonsLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AlertButtonsLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (attrs != null) {
            // The TypedArray is recycled in the finally block so it is released even if reading a
            // dimension throws.
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.paint);

            try {
                horizontalSpacing = a.getDimensionPixelSize(AttributeIds.alertButtonsHorizontalSpacing, horizontalSpacing);
                verticalSpacing = a.getDimensionPixelSize(AttributeIds.alertButtonsVerticalSpacing, verticalSpacing);
            }
            finally {
                a.recycle();
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        // Returning false shows a child button's pressed state at once, without the tap delay used
        // by scrolling containers.
        return false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
    {
        // Measuring and layout cast every child's params to MarginLayoutParams and read their
        // margins, so other param types are rejected and converted.
        return (params instanceof MarginLayoutParams);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p)
    {
        // Any params passed in are wrapped as margin params, keeping their width and height with
        // zero margins.
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class name to accessibility services instead of the generic ViewGroup name.
        event.setClassName(AlertButtonsLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(AlertButtonsLayout.class.getName());
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Uses the mode decided in the last onMeasure; the two layouts differ in direction and
        // spacing.
        if (stacked) {
            layoutVertical();
        }
        else {
            layoutHorizontal();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Assume buttons fit side by side first (small style).

        applyButtonStyle(false);

        // An UNSPECIFIED width lets each button take its natural width, so getMeasuredWidth
        // becomes the full single-row width, including spacing and padding.
        measureHorizontal(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);

        // If buttons don't fit horizontally, stack them (large style).
        // Note that this only applies if the width mode is EXACTLY or AT_MOST.

        stacked = false;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width nothing can overflow, so the natural-width row result from
        // above is kept as the final measurement.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // For example, buttons 120 and 150 px wide with 8 px spacing and no padding need 278
            // px; a width of 250 px switches to stacking.
            if (getMeasuredWidth() > widthSize) {
                applyButtonStyle(true);

                // The children were restyled just above, so this measures them at the large
                // height.
                measureVertical(widthMeasureSpec, heightMeasureSpec);

                stacked = true;
            }
            else {
                // Measures the row again against the real width spec, so the final size is
                // resolved against the parent's constraint.
                measureHorizontal(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    private void applyButtonStyle(boolean large)
    {
        // Every child, visible or GONE, gets the same fixed height, so one dimension resource sets
        // the button height for each mode.
        int height = getResources().getDimensionPixelSize(large ? DimenIds.alertButtonLargeHeight : DimenIds.alertButtonSmallHeight);

        int gravity = large ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL) : Gravity.CENTER;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            View child = getChildAt(i);

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // The height is written into the params during measurement, before the measure call
            // that follows reads it.
            lp.height = height;

            if (child instanceof TextView) {
                ((TextView) child).setGravity(gravity);
            }
        }
    }

    private void layoutHorizontal()
    {
        int count = getChildCount();

        // Starts at the right inner edge and moves left, so the last child is rightmost and the
        // first child ends up leftmost.
        int x = getWidth() - getPaddingRight();
        int y = getPaddingTop();

        for (int i = count - 1; i >= 0; --i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            x -= lp.rightMargin;
            int l = x - childWidth;
            int t = y + lp.topMargin;
            int r = x;
            int b = t + childHeight;
            child.layout(l, t, r, b);
            // For example, with x at 300, a 100 px child with right margin 4 spans 196 to 296;
            // with left margin 4 and spacing 8, the next child's right edge starts from 184.
            x = l - lp.leftMargin - horizontalSpacing;
        }
    }

    private void layoutVertical()
    {
        int count = getChildCount();

        // Every stacked child is right-aligned to the inner right edge, offset by its own right
        // margin.
        int x = getWidth() - getPaddingRight();
        int y = getPaddingTop();

        // Walks from the last child, so the last child sits at the top of the column and the first
        // child at the bottom.
        for (int i = count - 1; i >= 0; --i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int l = x - lp.rightMargin - childWidth;
            int t = y + lp.topMargin;
            int r = l + childWidth;
            int b = t + childHeight;
            child.layout(l, t, r, b);
            // The next child starts below this one's bottom margin plus the vertical spacing.
            y = b + lp.bottomMargin + verticalSpacing;
        }
    }

    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getChildCount();
        // placed adds spacing only between visible children, so GONE children add neither width
        // nor gaps.
        boolean placed = false;
        int widthUsed = 0;
        int heightUsed = 0;

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (placed) {
                widthUsed += horizontalSpacing;
            }
            placed = true;

            // Passing widthUsed lets each later child be measured against only the width left over
            // by the ones before it.
            measureChildWithMargins(child, widthMeasureSpec, widthUsed, heightMeasureSpec, 0);
            heightUsed = Math.max(getChildHeightWithMargins(child), heightUsed);
            widthUsed += getChildWidthWithMargins(child);
        }
        int measuredWidth = widthUsed + getPaddingLeft() + getPaddingRight();
        int measuredHeight = heightUsed + getPaddingTop() + getPaddingBottom();

        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());

        // Resolving against the spec clamps the size to an AT_MOST or EXACTLY limit.
        measuredWidth = View.resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        measuredHeight = View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getChildCount();
        boolean placed = false;
        int widthUsed = 0;
        int heightUsed = 0;

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (placed) {
                heightUsed += verticalSpacing;
            }
            placed = true;

            // heightUsed narrows the height available to each later child; every child is measured
            // against the full width spec.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, heightUsed);
            heightUsed += getChildHeightWithMargins(child);
            // The column is as wide as its widest child, including that child's margins.
            widthUsed = Math.max(getChildWidthWithMargins(child), widthUsed);
        }
        int measuredWidth = widthUsed + getPaddingLeft() + getPaddingRight();
        int measuredHeight = heightUsed + getPaddingTop() + getPaddingBottom();

        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());

        measuredWidth = View.resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        measuredHeight = View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int getChildWidthWithMargins(View child)
    {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int getChildHeightWithMargins(View child)
    {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }
}
