/*
 * Makes a RelativeLayout square by passing one of its two measure specs for both dimensions, so
 * the children and the final size are laid out against whichever side the squareTo attribute
 * picks.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.resources.AttributeIds;

/**
 * A square subclass of RelativeLayout
 */
public final class SquareRelativeLayout extends RelativeLayout {

    /**
     * Stays false when the view is built without attributes, so such a layout squares to the
     * height.
     */
    private boolean squareToWidth;

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0/*defStyle*/);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.SquareRelativeLayout);
            try {
                // A squareTo of 0, which is also the default when the attribute is missing,
                // squares to the width; any other value squares to the height.
                int squareTo = a.getInt(AttributeIds.SquareRelativeLayout_squareTo, 0/*default*/);
                this.squareToWidth = (squareTo == 0/*width*/);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.squareToWidth) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
