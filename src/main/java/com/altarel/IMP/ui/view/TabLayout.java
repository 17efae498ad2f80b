/*
 * Shows a horizontally scrollable row of tabs inflated from a template layout and draws a colored
 * indicator bar under the selected one. createTab and addTab put tabs into an inner horizontal
 * LinearLayout, where they share the width equally by weight. Clicks go from onClick through
 * selectTabByView to setSelectedTabWithOffset, which toggles the selected state, tells the
 * delegate and redraws. The offset passed with an index lets onDraw slide the indicator partway
 * toward the next tab. Only the selected index survives instance state saving.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.AttributeIds;

public class TabLayout extends HorizontalScrollView implements View.OnClickListener {

    /**
     * Starts at -1 with nothing selected; ViewGroup.getChildAt returns null for -1, so nothing is
     * deselected and no indicator is drawn.
     */
    private int selectedTabIndex = -1;
    /**
     * Read as the fraction of the way from the selected tab toward the next one, and used only to
     * place the indicator.
     */
    private float selectedOffset = 0;
    private int tabTemplateResourceId;

    private LinearLayout tabContainer;
    private Paint indicatorPaint;
    private int indicatorHeight;
    private int indicatorColor;
    private TabLayoutDelegate delegate;

    public static interface TabLayoutDelegate {
        public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tab);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0/*defStyle*/);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Filling the viewport stretches the container to at least this view's width so the
        // weighted tabs fill it; a ViewGroup skips onDraw unless setWillNotDraw(false) is called,
        // and the indicator is drawn there.
        setFillViewport(true);
        setWillNotDraw(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabContainer.setLayoutParams(layoutParams);
        addView(tabContainer);

        // default values
        indicatorHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        // override with user values
        if (attrs != null) {
            // Without attributes, indicatorColor stays 0 (transparent) and the template id stays
            // 0, so createTab throws until setTabTemplateResourceId is called.
            TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.TabLayout);
            try {
                indicatorHeight = a.getDimensionPixelSize(AttributeIds.TabLayout_indicatorHeight, indicatorHeight);
                indicatorColor = a.getColor(AttributeIds.TabLayout_indicatorColor, Color.RED);
                tabTemplateResourceId = a.getResourceId(AttributeIds.TabLayout_tabTemplate, 0);
            } finally {
                a.recycle();
            }
        }

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    public View createTab() {
        if (tabTemplateResourceId == 0)
            throw new IllegalArgumentException();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating against this view with attachToRoot false resolves the template's layout
        // params without adding it here, since a HorizontalScrollView may hold only one child.
        View tab = inflater.inflate(tabTemplateResourceId, this, false/*attachToRoot*/);
        tab.setOnClickListener(this);
        tabContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        return tab;
    }

    public View addTab(int stringResourceId, Object tag) {
        View tab = createTab();
        // Only a TextView template root gets the label; any other root just gets the tag.
        if (tab instanceof TextView)
            ((TextView)tab).setText(stringResourceId);
        tab.setTag(tag);
        return tab;
    }

    public void selectTab(int index) {
        setSelectedTabWithOffset(index, 0);
    }

    public void setSelectedTabWithOffset(int index, float offset) {
        boolean changed = false;

        // An offset change alone only triggers a redraw and does not notify the delegate.
        if (selectedOffset != offset) {
            selectedOffset = offset;
            changed = true;
        }

        // The old tab is deselected before the index changes. The delegate is then told even when
        // the new index has no tab and currentTab is null.
        if (selectedTabIndex != index) {
            View currentTab = getSelectedTab();
            if (currentTab != null)
                currentTab.setSelected(false);

            selectedTabIndex = index;

            currentTab = getSelectedTab();
            if (currentTab != null)
                currentTab.setSelected(true);

            if (delegate != null)
                delegate.tabLayoutSelectedTabDidChange(this, currentTab);

            changed = true;
        }

        if (changed)
            invalidate();
    }

    public void selectTabByView(View v) {
        int index = tabContainer.indexOfChild(v);
        if (index != -1)
            selectTab(index);
    }

    // getters and setters

    public TabLayoutDelegate getDelegate() {
        return delegate;
    }

    public View getSelectedTab() {
        // Only the upper bound is checked; -1 passes and getChildAt returns null for it.
        if (selectedTabIndex < tabContainer.getChildCount())
            return tabContainer.getChildAt(selectedTabIndex);
        else
            return null;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public int getTabTemplateResourceId() {
        return tabTemplateResourceId;
    }

    public int getTabsCount() {
        return tabContainer.getChildCount();
    }

    // View.OnClickListener implementation

    @Override
    public void onClick(View v) {
        // Clicks change the selection only while a delegate is set.
        if (delegate != null)
            selectTabByView(v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int tabsCount = tabContainer.getChildCount();
        if (tabsCount == 0)
            return;

        int height = getHeight();

        indicatorPaint.setColor(indicatorColor);

        // draw indicator line
        View currentTab = tabContainer.getChildAt(selectedTabIndex);
        // Covers -1 or an index past the last tab, where there is nothing to underline.
        if (currentTab == null)
            return;
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        // if there is an offset, start interpolating left and right coordinates between current and next tab
        if (selectedOffset > 0f && selectedTabIndex < tabsCount - 1) {
            View nextTab = tabContainer.getChildAt(selectedTabIndex + 1);
            float nextTabLeft = nextTab.getLeft();
            float nextTabRight = nextTab.getRight();

            // Linear blend of the two edges; for example, offset 0.25 with the current left at 0
            // and the next left at 100 gives lineLeft 25.
            lineLeft = (selectedOffset * nextTabLeft + (1f - selectedOffset) * lineLeft);
            lineRight = (selectedOffset * nextTabRight + (1f - selectedOffset) * lineRight);
        }

        // The bar spans the bottom indicatorHeight pixels of this view.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    // State saving / restoring

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // selectTab resets the offset to 0 and notifies the delegate if the index differs.
        selectTab(savedState.selectedIndex);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.selectedIndex = selectedTabIndex;

        return savedState;
    }

    /**
     * Reads the selected index back in the same order writeToParcel wrote it, after the superclass
     * state.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }
                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        int selectedIndex;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
        }
    }

    // setters

    public void setDelegate(TabLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setTabTemplateResourceId(int tabTemplateResourceId) {
        this.tabTemplateResourceId = tabTemplateResourceId;
    }
}
