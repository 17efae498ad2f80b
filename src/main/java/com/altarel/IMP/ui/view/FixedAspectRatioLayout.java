/*
 * Sizes and centers a single child so its width-to-height ratio matches a configurable ratio while
 * fitting inside the space offered. onMeasure computes the largest box of that ratio that fits the
 * parent's size and measures the first child exactly to it; onLayout centers that child. Any
 * children after the first are neither measured nor laid out. The setters change the ratio and
 * request a new layout.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.resources.AttributeIds;

public class FixedAspectRatioLayout extends ViewGroup {

    /**
     * Both terms are kept at 1 or more, so the divisions in onMeasure never divide by zero.
     */
    private int aspectRatioWidth;
    private int aspectRatioHeight;

    public FixedAspectRatioLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FixedAspectRatioLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        aspectRatioWidth = 1;
        aspectRatioHeight = 1;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.fixedAspectRatioLayout);
            try {
                // Each term is read as a dimension in pixels and raised to at least 1.
                aspectRatioWidth = Math.max(a.getDimensionPixelSize(AttributeIds.fixedAspectRatioWidth, aspectRatioWidth), 1);
                aspectRatioHeight = Math.max(a.getDimensionPixelSize(AttributeIds.fixedAspectRatioHeight, aspectRatioHeight), 1);
            }
            finally {
                a.recycle();
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        return false;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        // Children added without params fill the parent in both directions.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public int getAspectRatioHeight()
    {
        return aspectRatioHeight;
    }

    public int getAspectRatioWidth()
    {
        return aspectRatioWidth;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(FixedAspectRatioLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(FixedAspectRatioLayout.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Only the first child is positioned.
        if (getChildCount() > 0) {
            View child = getChildAt(0);

            int parentWidth = getWidth();
            int parentHeight = getHeight();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Centers the child; for example, an 888 px wide child in a 1080 px parent starts at
            // 96.
            int childLeft = (parentWidth - childWidth) / 2;
            int childTop = (parentHeight - childHeight) / 2;

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int childWidth = parentWidth;
        // For example, a 16:9 ratio and a parent width of 1080 give a height of 607.
        int childHeight = (int) (childWidth * ((float) aspectRatioHeight / (float) aspectRatioWidth));

        // With a parent height of 500 the height is capped at 500 and the width becomes 888. A
        // height size of 0 skips this cap, leaving the width-derived height.
        if (childHeight > parentHeight && parentHeight > 0) {
            childHeight = parentHeight;
            childWidth = (int) (childHeight * ((float) aspectRatioWidth / (float) aspectRatioHeight));
        }

        int measuredWidth = 0;
        int measuredHeight = 0;
        int measuredState = 0;

        if (getChildCount() > 0) {
            View child = getChildAt(0);

            // EXACTLY specs force the child to the computed box regardless of its own layout
            // params.
            measureChild(child, MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

            measuredWidth = child.getMeasuredWidth();
            measuredHeight = child.getMeasuredHeight();
            measuredState |= child.getMeasuredState();
        }

        // The layout reports the child's size, resolved against its own specs, and carries the
        // child's measured state along.
        measuredWidth = View.resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState);
        // Shifting by 16 moves the child's width state into the height-state bits that
        // resolveSizeAndState expects for the height.
        measuredHeight = View.resolveSizeAndState(measuredHeight, heightMeasureSpec, measuredState << 16);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setAspectRatioHeight(int value)
    {
        // The raw value is compared before clamping, so passing 0 or a negative number while the
        // ratio is already 1 still triggers a layout pass.
        if (value != aspectRatioHeight) {
            aspectRatioHeight = Math.max(value, 1);

            requestLayout();
        }
    }

    public void setAspectRatioWidth(int value)
    {
        if (value != aspectRatioWidth) {
            aspectRatioWidth = Math.max(value, 1);

            requestLayout();
        }
    }
}
