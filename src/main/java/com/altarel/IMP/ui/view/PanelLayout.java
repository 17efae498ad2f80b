/*
 * Stacks up to four panels vertically inside the padding (header, content header, content body,
 * footer), lets the body slide up over part of the content header, and draws two overlays and an
 * optional drop-shadow view above them. Each child's slot comes from PanelLayoutParams, and
 * onFinishInflate runs resolveChildPanels once to map children to panel fields, create the shadow
 * view and fix the drawing order. onMeasure calls measurePanels, then measures again at one exact
 * width so all panels match, optionally snapped to whole cells. onLayout places the panels from
 * those sizes, using contentHeaderObscureFactor to decide how many content-header pixels the body
 * covers.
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

public final class PanelLayout extends ViewGroup
{
    /**
     * Width step in pixels for onMeasure; snapping applies only when it is above 1, and the
     * constructor default of 0 turns it off.
     */
    private int cellSize;
    /**
     * Bounds in cells on the snapped width, which is clamped to minCells * cellSize .. maxCells *
     * cellSize (defaults 1 and 100).
     */
    private int minCells;
    private int maxCells;
    /**
     * Shadow view created from backgroundResId in resolveChildPanels; it is measured and placed
     * only while showsDropShadow is true.
     */
    private View backgroundView;
    /**
     * Drawable resource for the shadow view; 0 means no shadow view is created, and it also sets
     * the showDropShadow default.
     */
    private int backgroundResId;
    private View headerView;
    /**
     * Fraction of the content header's height covered by the content body; read through
     * getContentHeaderObscureFactor, which replaces it with 1 when the content header is absent or
     * not VISIBLE.
     */
    private float contentHeaderObscureFactor;
    private View contentHeaderView;
    private View contentBodyView;
    private View footerView;
    private boolean showsDropShadow;
    /**
     * Overlays drawn above every panel: the top one covers the area below the header, the bottom
     * one the whole content area.
     */
    private View topOverlayView;
    private View bottomOverlayView;
    
    /**
     * Delegates with defStyle 0; this is the form used when the view is inflated from XML.
     */
    public PanelLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Measured height plus vertical margins. The cast holds because checkLayoutParams makes every
     * child carry PanelLayoutParams; other params would throw ClassCastException.
     */
    private int getOuterHeight(View child)
    {
        MarginLayoutParams p = (PanelLayoutParams) child.getLayoutParams();
        
        return child.getMeasuredHeight() + p.topMargin + p.bottomMargin;
    }
    
    private View createBackgroundView()
    {
        Context context = getContext();
        View view = new View(context);
        
        view.setBackgroundResource(backgroundResId);
        
        return view;
    }

    /**
     * Measures visible panels in the order header, content header, footer, body, passing the
     * height already used so later panels get only what remains, then sizes the overlays and
     * shadow from the panel totals and sets this view's size. GONE or null panels add nothing.
     * usedWidth keeps the widest header or content header width without margins, for the shadow;
     * width keeps the widest outer width of any panel.
     */
    private void measurePanels(int widthMeasureSpec, int heightMeasureSpec)
    {
        int usedWidth = 0;
        int headerHeight = 0;
        int contentHeaderHeight = 0;
        int footerHeight = 0;
        int width = 0;
        int height = 0;
        int state = 0;

        float contentHeaderObscureFactor = getContentHeaderObscureFactor();

        if (headerView != null && headerView.getVisibility() != View.GONE)
        {
            // Nothing is used yet, so the header may claim the full available height.
            measureChildWithMargins(headerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Each child's too-small state is merged so the final resolveSizeAndState calls can
            // report it for this layout.
            state = combineMeasuredStates(state, headerView.getMeasuredState());

            headerHeight = getOuterHeight(headerView);
            height += headerHeight;

            usedWidth = headerView.getMeasuredWidth();
            width = Math.max(width, getOuterWidth(headerView));
        }

        if (contentHeaderView != null && contentHeaderView.getVisibility() != View.GONE)
        {
            // Height used so far is the header's outer height, so the content header only gets
            // what is left below it.
            measureChildWithMargins(contentHeaderView, widthMeasureSpec, 0, heightMeasureSpec, height);
            state = combineMeasuredStates(state, contentHeaderView.getMeasuredState());

            contentHeaderHeight = getOuterHeight(contentHeaderView);
            height += contentHeaderHeight;

            usedWidth = Math.max(usedWidth, contentHeaderView.getMeasuredWidth());
            width = Math.max(width, getOuterWidth(contentHeaderView));
        }

        // The footer is measured before the body so its height is reserved; the body then fills
        // what remains.
        if (footerView != null && footerView.getVisibility() != View.GONE)
        {
            measureChildWithMargins(footerView, widthMeasureSpec, 0, heightMeasureSpec, height);
            state = combineMeasuredStates(state, footerView.getMeasuredState());

            footerHeight = getOuterHeight(footerView);
            width = Math.max(width, getOuterWidth(footerView));
            height += footerHeight;
        }

        // Only the uncovered part of the content header is reserved, since the body slides up over
        // the rest. Example: a 45 px content header with factor 0.5 reserves ceil(22.5) = 23 px,
        // while onLayout shifts the body up by floor(22.5) = 22 px, so the two parts add back to
        // 45.
        if (contentBodyView != null && contentBodyView.getVisibility() != View.GONE)
        {
            // compute the number of pixels that remain visible of the
            // content header

            int visibleContentHeaderHeight = (int) Math.ceil(contentHeaderHeight * (1.0f - contentHeaderObscureFactor));

            // measure child accounting for the non-obscured portion of the content header

            measureChildWithMargins(contentBodyView, widthMeasureSpec, 0, heightMeasureSpec, visibleContentHeaderHeight + headerHeight + footerHeight);
            state = combineMeasuredStates(state, contentBodyView.getMeasuredState());

            width = Math.max(width, getOuterWidth(contentBodyView));
            height += getOuterHeight(contentBodyView);
        }

        // Top overlay gets exactly the panels' width and the stacked height below the header.
        // Padding is added back because measureChildWithMargins subtracts this layout's padding
        // and the child's margins again. Example: panels of 300 x 500 with a 60 px header and no
        // padding give a 300 x 440 spec.
        if (topOverlayView != null && topOverlayView.getVisibility() != View.GONE)
        {
            int childWidth = width;
            int childHeight = Math.max(height - headerHeight, 0) + getPaddingTop() + getPaddingBottom();

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

            measureChildWithMargins(topOverlayView, childWidthMeasureSpec, 0, childHeightMeasureSpec, 0);
            state = combineMeasuredStates(state, topOverlayView.getMeasuredState());
        }

        // Bottom overlay is sized exactly to all panels together, with padding added back for
        // measureChildWithMargins to remove.
        if (bottomOverlayView != null && bottomOverlayView.getVisibility() != View.GONE)
        {
            int childWidth = width + getPaddingLeft() + getPaddingRight();
            int childHeight = height + getPaddingTop() + getPaddingBottom();

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

            measureChildWithMargins(bottomOverlayView, childWidthMeasureSpec, 0, childHeightMeasureSpec, 0);
            state = combineMeasuredStates(state, bottomOverlayView.getMeasuredState());
        }

        // The shadow matches the header or content header width and picks its own height, since
        // mode 0 is MeasureSpec.UNSPECIFIED; its state is not merged.
        if (backgroundView != null && showsDropShadow)
        {
            int childWidth = usedWidth;
            int childHeight = 0 /* auto */;

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, 0);

            measureChildWithMargins(backgroundView, childWidthMeasureSpec, 0, childHeightMeasureSpec, 0);
        }

        // Padding is added only now because the sums above cover content alone.
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());

        // The merged state is shifted by MEASURED_HEIGHT_STATE_SHIFT for the height, following the
        // View convention for height state bits.
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, state),
                resolveSizeAndState(height, heightMeasureSpec, state << MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    private int getOuterWidth(View child)
    {
        MarginLayoutParams p = (PanelLayoutParams) child.getLayoutParams();
        
        return child.getMeasuredWidth() + p.leftMargin + p.rightMargin; 
    }

    /**
     * Each bringToFront moves a child to the end of the child list, so later calls draw higher.
     * Bottom to top the order becomes unmoved children (the footer among them), content header,
     * body, header, shadow, top overlay, bottom overlay; this lets the body hide the covered part
     * of the content header and the shadow lie over the body's top edge.
     */
    private void bringPanelsToFront()
    {
        if (contentHeaderView != null) contentHeaderView.bringToFront();
        if (contentBodyView != null) contentBodyView.bringToFront();
        if (headerView != null) headerView.bringToFront();
        if (backgroundView != null) backgroundView.bringToFront();
        if (topOverlayView != null) topOverlayView.bringToFront();
        if (bottomOverlayView != null) bottomOverlayView.bringToFront();
    }

    /**
     * Maps children to panel fields by lp.slot. Fields are cleared first so stale children drop
     * out; when several children share a slot the last in child order wins, and slot values
     * outside 0..5 are ignored. It runs from onFinishInflate, after inflation has added the
     * children.
     */
    private void resolveChildPanels()
    {
        int count = getChildCount();

        headerView = null;
        contentHeaderView = null;
        contentBodyView = null;
        footerView = null;
        topOverlayView = null;
        bottomOverlayView = null;

        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            PanelLayoutParams lp = (PanelLayoutParams) child.getLayoutParams();

            switch (lp.slot)
            {
                case PanelLayoutParams.PANEL_HEADER:
                    headerView = child;
                    break;
                case PanelLayoutParams.PANEL_CONTENT_HEADER:
                    contentHeaderView = child;
                    break;
                case PanelLayoutParams.PANEL_CONTENT_BODY:
                    contentBodyView = child;
                    break;
                case PanelLayoutParams.PANEL_FOOTER:
                    footerView = child;
                    break;
                case PanelLayoutParams.PANEL_TOP_OVERLAY:
                    topOverlayView = child;
                    break;
                case PanelLayoutParams.PANEL_BOTTOM_OVERLAY:
                    bottomOverlayView = child;
                    break;
            }
        }

        // The shadow view is added after the slot loop, so it never lands in a panel field even
        // though its default params carry the PANEL_CONTENT_BODY slot.
        if (backgroundResId != 0)
        {
            // create the background shadow view

            backgroundView = createBackgroundView();
            addView(backgroundView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Runs last so the new shadow view is also placed in the drawing order.
        bringPanelsToFront();
    }

    @Override
    public PanelLayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new PanelLayoutParams(getContext(), attrs);
    }

    /**
     * Returning false for other params types makes ViewGroup convert them through
     * generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return (p instanceof PanelLayoutParams);
    }

    @Override
    protected PanelLayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new PanelLayoutParams(p);
    }

    /**
     * Returns 1, the whole content header covered, when there is no content header or it is
     * INVISIBLE or GONE; measuring then reserves none of its height and onLayout moves the body up
     * to the content header's top.
     */
    public float getContentHeaderObscureFactor()
    {
        return (contentHeaderView != null && contentHeaderView.getVisibility() == View.VISIBLE ? contentHeaderObscureFactor : 1.0f);
    }

    /**
     * Children added without params get full width, wrapped height and the default content-body
     * slot.
     */
    @Override
    protected PanelLayoutParams generateDefaultLayoutParams()
    {
        return new PanelLayoutParams(
             ViewGroup.LayoutParams.MATCH_PARENT,
             ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Slots are resolved only here, so children added from code after inflation are not mapped to
     * panel fields.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // resolve the child panels

        resolveChildPanels();
    }

    /**
     * Both accessibility hooks report this class name in place of the ViewGroup default.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PanelLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PanelLayout.class.getName());
    }

    /**
     * Places panels top to bottom from their measured sizes, each at the left padding plus its
     * left margin. headerBottom records where the header ends, for the top overlay. The body is
     * shifted up by the covered part of the content header, and the footer follows the body's
     * shortened extent.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View child;

        boolean hasHeader = (headerView != null && headerView.getVisibility() != View.GONE);
        boolean hasContentHeader = (contentHeaderView != null && contentHeaderView.getVisibility() != View.GONE);
        float contentHeaderObscureFactor = getContentHeaderObscureFactor();
        int contentHeaderHeight = 0;
        int headerBottom;

        int leftPos = getPaddingLeft();
        int topPos = getPaddingTop();

        PanelLayoutParams lp;
        int top = 0;

        if (hasHeader)
        {
            child = headerView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int leftStart = leftPos + lp.leftMargin;
            int topStart = topPos + lp.topMargin;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);

            // top is the next free y: the header's bottom edge plus its bottom margin.
            top = topPos + height + lp.topMargin + lp.bottomMargin;
            headerBottom = top;
        }
        else
        {
            // Without a header, headerBottom is the top padding, so the top overlay starts at the
            // content area's top.
            top = topPos;
            headerBottom = top;
        }

        if (hasContentHeader)
        {
            child = contentHeaderView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int leftStart = leftPos + lp.leftMargin;
            int topStart = top + lp.topMargin;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);

            contentHeaderHeight = height + lp.topMargin + lp.bottomMargin;
            top += contentHeaderHeight;
        }

        // Covered pixels round down, matching the ceil used in measuring. Example: a 40 px content
        // header with factor 0.25 gives floor(10) = 10, so the body starts 10 px above the content
        // header's bottom. Without a content header contentHeaderHeight stays 0 and so does this.
        int contentHeaderObscuredPixels = (int) Math.floor(contentHeaderHeight * contentHeaderObscureFactor);

        // lay out the background view

        if (backgroundView != null && showsDropShadow)
        {
            child = backgroundView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            // The shadow hangs from the content header, else the header. Its top is the anchor's
            // bottom moved up by the covered pixels, which is the body's top when the margins
            // between them are 0; its own top margin is not applied.
            View anchorView = null;

            if (hasContentHeader)
            {
                anchorView = contentHeaderView;
            }
            else if (hasHeader)
            {
                anchorView = headerView;
            }

            int left, bottom;

            if (anchorView != null)
            {
                left = anchorView.getLeft();
                bottom = anchorView.getBottom();
            }
            else
            {
                // no anchor set; use this layout's own size

                left = getWidth();
                bottom = getHeight();
            }

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int leftStart = left + lp.leftMargin;
            int topStart = bottom - contentHeaderObscuredPixels;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);
        }

        if (contentBodyView != null && contentBodyView.getVisibility() != View.GONE)
        {
            child = contentBodyView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int leftStart = leftPos + lp.leftMargin;
            // Starts the body above the content header's bottom by the covered pixels, so the two
            // overlap by that much.
            int topStart = top + lp.topMargin - contentHeaderObscuredPixels;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);

            // Advances by the body's outer height less the covered pixels, so the footer sits
            // right below the body's bottom margin.
            top += height + lp.topMargin + lp.bottomMargin - contentHeaderObscuredPixels;
        }

        if (footerView != null && footerView.getVisibility() != View.GONE)
        {
            child = footerView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            int leftStart = leftPos + lp.leftMargin;
            int topStart = top + lp.topMargin;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);
        }

        if (topOverlayView != null && topOverlayView.getVisibility() != View.GONE)
        {
            child = topOverlayView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            int leftStart = leftPos + lp.leftMargin;
            // Top overlay begins under the header, leaving the header uncovered.
            int topStart = headerBottom + lp.topMargin;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);
        }

        if (bottomOverlayView != null && bottomOverlayView.getVisibility() != View.GONE)
        {
            child = bottomOverlayView;
            lp = (PanelLayoutParams) child.getLayoutParams();

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            int leftStart = leftPos + lp.leftMargin;
            // Bottom overlay starts at the top padding and spans header and panels.
            int topStart = topPos + lp.topMargin;

            child.layout(leftStart, topStart, leftStart + width, topStart + height);
        }
    }

    /**
     * Measures once, then again at one exact width if any visible panel came out at a different
     * width than the content width, so all panels share it. With cellSize above 1 the second pass
     * always runs, using the cell-snapped width.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measurePanels(widthMeasureSpec, heightMeasureSpec);

        // Content width is the first pass's measured width minus padding, never below 0.
        int width = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 0);
        boolean measuredAgain = false;

        if (headerView != null && headerView.getVisibility() != View.GONE && headerView.getMeasuredWidth() != width)
        {
            measuredAgain = true;
        }

        if (contentHeaderView != null && contentHeaderView.getVisibility() != View.GONE && contentHeaderView.getMeasuredWidth() != width)
        {
            measuredAgain = true;
        }

        if (contentBodyView != null && contentBodyView.getVisibility() != View.GONE && contentBodyView.getMeasuredWidth() != width)
        {
            measuredAgain = true;
        }

        if (footerView != null && footerView.getVisibility() != View.GONE && footerView.getMeasuredWidth() != width)
        {
            measuredAgain = true;
        }

        if (cellSize > 1)
        {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    
            // Rounds up to whole cells, then clamps to the cell range; the min is applied last, so
            // it wins if minCells exceeds maxCells. Example: width 250 with cellSize 48 gives
            // ceil(5.21) = 6 cells = 288, inside 48..4800.
            int desiredWidth = (int) (Math.ceil((float) width / (float) cellSize) * cellSize);
            
            desiredWidth = Math.max(Math.min(desiredWidth, maxCells * cellSize), minCells * cellSize);
            
            // With an UNSPECIFIED width the snapped value is used as is; otherwise it is capped by
            // the spec size minus padding and by maxCells, so a 280 px limit turns 288 into 280,
            // not a whole number of cells.
            if (widthSpecMode != MeasureSpec.AT_MOST && widthSpecMode != MeasureSpec.EXACTLY)
            {
                width = desiredWidth;
            }
            else
            {
                width = Math.min(desiredWidth, Math.max(widthSpecSize - getPaddingLeft() - getPaddingRight(), 0));
                width = Math.min(width, maxCells * cellSize);
            }
    
            measuredAgain = true;
        }

        if (measuredAgain)
        {
            // The second pass gives every panel this exact width plus padding; the height spec is
            // unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
            measurePanels(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only a changed value triggers requestLayout, since the factor feeds both measuring and
     * layout; the value is stored without clamping.
     */
    public void setContentHeaderObscureFactor(float contentHeaderObscureFactor)
    {
        if (contentHeaderObscureFactor != this.contentHeaderObscureFactor)
        {
            this.contentHeaderObscureFactor = contentHeaderObscureFactor;
            requestLayout();
        }
    }

    /**
     * A change requests layout because the shadow is measured and placed only while this is true.
     */
    public void setShowsDropShadow(boolean showsDropShadow)
    {
        if (this.showsDropShadow != showsDropShadow)
        {
            this.showsDropShadow = showsDropShadow;
            requestLayout();
        }
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        // never delay the pressed state of any of the child views

        return false;
    }

    /**
     * Defaults before reading attributes: no cell snapping and 1 to 100 cells. The shadow defaults
     * to on exactly when a background drawable is given, and the TypedArray is recycled in finally
     * even if reading throws.
     */
    public PanelLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        cellSize = 0;
        minCells = 1;
        maxCells = 100;

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.PanelLayout);
    
            try
            {
                cellSize = a.getDimensionPixelSize(AttributeIds.PanelLayout_pixelCellSize, cellSize);
                minCells = a.getInt(AttributeIds.PanelLayout_minCells, minCells);
                maxCells = a.getInt(AttributeIds.PanelLayout_maxCells, maxCells);
    
                backgroundResId = a.getResourceId(AttributeIds.PanelLayout_backgroundDrawable, 0);
                setShowsDropShadow(a.getBoolean(AttributeIds.PanelLayout_showDropShadow, backgroundResId != 0));
            }
            finally
            {
                a.recycle();
            }
        }
    }

    public static class PanelLayoutParams extends MarginLayoutParams
    {
        public static final int PANEL_HEADER = 0;
        public static final int PANEL_CONTENT_HEADER = 1;
        public static final int PANEL_CONTENT_BODY = 2;
        public static final int PANEL_FOOTER = 3;
        public static final int PANEL_TOP_OVERLAY = 4;
        public static final int PANEL_BOTTOM_OVERLAY = 5;

        /**
         * Children without a slot attribute become the content body.
         */
        public int slot = PANEL_CONTENT_BODY;

        public PanelLayoutParams(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            // The slot is read from the same PanelLayout attribute set used for the layout's own
            // attributes.
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.PanelLayout);
            
            slot = a.getInt(AttributeIds.PanelLayout_slot, slot);
            
            a.recycle();
        }

        public PanelLayoutParams(int width, int height)
        {
            super(width, height);
        }

        /**
         * slot is not copied from the source, so it stays PANEL_CONTENT_BODY.
         */
        public PanelLayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
        }
    }
}
