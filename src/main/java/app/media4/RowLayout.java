/*
 * Lays out all children side by side in one row of equal-width cells separated by columnSpacing.
 * onMeasure splits the usable width evenly among the children. It takes the cell height either
 * from cell width times cellAspectRatio or from a fixed rowHeight, and the two setters keep these
 * modes exclusive. onLayout then places each child at its measured width and stretches it over the
 * inner height. Neighbor rows are only stored and returned, and the row is focusable but lets its
 * children take focus first.
 */
package app.media4;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * ViewGroup that arranges child views in a row.
 */
public class RowLayout extends ViewGroup
{
    /**
     * A ratio above 0 ties cell height to cell width; the default 1.0 gives square cells.
     */
    private float cellAspectRatio = 1.0f;
    private int columnSpacing;
    /**
     * -1 means no fixed row height is set.
     */
    private int rowHeight = -1;
    private RowLayout nextRow;
    private RowLayout previousRow;

    public RowLayout(Context context)
    {
        this(context, null);
    }

    public RowLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RowLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        setFocusable(true);
        // With FOCUS_AFTER_DESCENDANTS the row itself takes focus only when no child accepts it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        // Children added without params fill the parent in both directions.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    public float getCellAspectRatio()
    {
        return cellAspectRatio;
    }

    public int getColumnSpacing()
    {
        return columnSpacing;
    }

    public RowLayout getNextRow()
    {
        return nextRow;
    }

    public RowLayout getPreviousRow()
    {
        return previousRow;
    }

    public int getRowHeight()
    {
        return rowHeight;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(RowLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(RowLayout.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int parentHeight = getMeasuredHeight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        // Inner height, clamped at 0 when padding exceeds the measured height; every child gets
        // this height regardless of its own measured height.
        int height = Math.max(parentHeight - paddingTop - paddingBottom, 0);

        int childCount = getChildCount();
        int y = getPaddingTop();
        int x = getPaddingLeft();
        for (int i = 0; i < childCount; ++i)
        {
            View child = getChildAt(i);

            int width = child.getMeasuredWidth();
            child.layout(x, y, x + width, y + height);

            // Example: left padding 10, child widths 121 and spacing 8 put the children at x = 10,
            // 139 and 268.
            x += width + columnSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Take the available height, and don't try to exceed.
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;

        // Measure all the children.
        int childCount = getChildCount();

        // If neither the cell aspect ratio nor the row height fixes the height,
        // use the child's requested size.
        if (childCount == 1 && cellAspectRatio == 0 && rowHeight == -1)
        {
            // With one child and neither sizing mode, the row wraps that child plus padding. The
            // child's measured state is passed on, shifted into the height bits for the height.
            View child = getChildAt(0);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childState = child.getMeasuredState();
            int measuredWidth = childWidth + getPaddingLeft() + getPaddingRight();
            int measuredHeight = childHeight + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(
                    resolveSizeAndState(measuredWidth, widthMeasureSpec, childState),
                    resolveSizeAndState(measuredHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
            return;
        }

        // Without an exact width, each child is measured against the incoming width spec and the
        // exact parent height. The widest child then becomes the width the cells are split from.
        if (widthMode != MeasureSpec.EXACTLY)
        {
            for (int i = 0; i < childCount; ++i)
            {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
                width = Math.max(width, child.getMeasuredWidth());
            }
        }
        else
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int cellWidth;
        int cellHeight;
        int columnCount = childCount;
        if (columnCount > 0)
        {
            // Integer division of the space left after padding and gaps. For example, width 400,
            // padding 10 on each side and spacing 8 over 3 columns give (400 - 36) / 3 = 121, with
            // the remainder left unused. The result is clamped to 0 when padding and gaps exceed
            // the width.
            cellWidth = (width -
                        (getPaddingLeft() + getPaddingRight() +
                        ((columnCount - 1) * columnSpacing))) /
                        columnCount;
            cellWidth = Math.max(cellWidth, 0);
            if (cellAspectRatio > 0)
            {
                // Rounded up, so a cell width of 121 with ratio 0.75 gives 90.75, which becomes
                // 91.
                cellHeight = (int)Math.ceil(cellWidth * cellAspectRatio);
            }
            else
            {
                // A ratio of 0 or less falls back to the fixed row height.
                cellHeight = rowHeight;
            }
        }
        else
        {
            cellWidth = 0;
            cellHeight = 0;
        }

        // Each child is measured to exactly cellWidth, so this sums padding, childCount cells and
        // childCount - 1 gaps. The total may be a little less than width because of the division
        // remainder.
        int contentWidth = getPaddingLeft();
        for (int i = 0; i < childCount; ++i)
        {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            contentWidth += child.getMeasuredWidth();
            if (i < (childCount - 1))
            {
                contentWidth += columnSpacing;
            }
        }
        contentWidth += getPaddingRight();

        // AT_MOST caps the cell height plus vertical padding at the given size, UNSPECIFIED takes
        // it as it is, and EXACTLY ignores it.
        if (heightMode != MeasureSpec.EXACTLY)
        {
            int actualHeight = cellHeight + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST)
            {
                height = Math.min(actualHeight, parentHeight);
            }
            else
            {
                height = actualHeight;
            }
        }
        else
        {
            height = parentHeight;
        }

        if (widthMode != MeasureSpec.EXACTLY)
        {
            // Here width still holds the widest child from the earlier pass, so AT_MOST takes the
            // smaller of that and the content width.
            if (widthMode == MeasureSpec.AT_MOST)
            {
                width = Math.min(contentWidth, width);
            }
            else
            {
                width = contentWidth;
            }
        }
        else
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        setMeasuredDimension(width, height);
    }

    public void setCellAspectRatio(float cellAspectRatio)
    {
        // Changes of 0.1 or less are ignored, so 1.0 to 1.05 keeps 1.0 while 1.0 to 0.75 applies.
        // A positive ratio clears rowHeight so the ratio decides the height, but a ratio of 0
        // leaves rowHeight as it was.
        if (Math.abs(cellAspectRatio - this.cellAspectRatio) > .1)
        {
            this.cellAspectRatio = cellAspectRatio;
            if (cellAspectRatio > 0)
            {
                rowHeight = -1;
            }

            requestLayout();
        }
    }

    public void setColumnSpacing(int columnSpacing)
    {
        if (columnSpacing != this.columnSpacing)
        {
            // Negative spacing is stored as 0.
            this.columnSpacing = Math.max(columnSpacing, 0);

            requestLayout();
        }
    }

    public void setNextRow(RowLayout nextRow)
    {
        this.nextRow = nextRow;
    }

    public void setPreviousRow(RowLayout previousRow)
    {
        this.previousRow = previousRow;
    }

    public void setRowHeight(int rowHeight)
    {
        if (this.rowHeight != rowHeight)
        {
            this.rowHeight = rowHeight;
            // A non-negative height zeroes the ratio so the fixed height wins in onMeasure;
            // setting -1 leaves the ratio unchanged.
            if (rowHeight >= 0)
            {
                cellAspectRatio = 0;
            }

            requestLayout();
        }
    }

    public void setRowHeightDips(float rowHeightDips)
    {
        // Converts dips to pixels with the display density and truncates, so 48 dips at density
        // 2.0 become 96 pixels.
        setRowHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeightDips, getResources().getDisplayMetrics()));
    }
}
