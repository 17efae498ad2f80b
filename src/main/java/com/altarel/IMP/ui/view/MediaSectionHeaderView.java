package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import resources.ColorResources;
import resources.DimenResources;
import resources.DrawableResources;

/**
 * MediaSectionHeaderView is responsible for displaying a title, an optional subtitle,
 * and an optional multi-select button, in a section header.
 */
public class MediaSectionHeaderView extends ViewGroup implements View.OnClickListener
{
    /**
     * Callback methods for SectionHeader interactions.
     */
    public interface SectionHeaderDelegate
    {
        /**
         * Asked only when a click would enter multi-select mode; returning false keeps the header
         * out of the mode and sends no enter or select-all callbacks.
         */
        boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView sectionHeader);              // do any pre-checking for multi-select eligibility
        void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView sectionHeader);       // notify of multi-select mode enter gesture
        void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView sectionHeader);                  // notify of select-all gesture
        void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView sectionHeader);                // notify of deselect-all gesture
    }

    // internal state
    protected boolean multiSelectModeActive;                    // if view is displaying multiselect state
    /**
     * Only 2 shows the checked icon; clicking moves 0 or 1 to 2 and 2 to 0. Any other value is
     * stored unchanged and shows as unchecked.
     */
    protected int selectedState;                                // selection state (for when in multiselect state)

    // delegate
    protected SectionHeaderDelegate delegate;

    // child views
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageButton multiSelectButton;


    /**
     * Constructor.
     *
     * @param context Context object.
     * @param attrs Attribute set.
     */
    public MediaSectionHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    /**
     * Updates the multi-select button image to reflect the current multi-select mode/state.
     */
    private void updateButtonImage()
    {
        int resourceId;

        // Outside multi-select mode the icon is always unchecked, whatever selectedState holds.
        if (!multiSelectModeActive)
        {
            // set button to unchecked
            resourceId = DrawableResources.multiSelectUnchecked;
        }
        else
        {
            // update state
            switch (selectedState)
            {
                case 0:
                    resourceId = DrawableResources.multiSelectUnchecked;
                    break;

                case 1:
                    resourceId = DrawableResources.multiSelectUnchecked;
                    break;

                // Only state 2 while the mode is active yields the checked icon; states 0 and 1
                // share the unchecked one.
                case 2:
                    resourceId = DrawableResources.multiSelectChecked;
                    break;

                default:
                    resourceId = DrawableResources.multiSelectUnchecked;
                    break;
            }
        }

        // update button icon
        multiSelectButton.setImageResource(resourceId);
    }


    /**
     * Initializes the members of an instance of this class.
     *
     * @param context  Context object.
     */
    protected void init(Context context)
    {
        Resources resources = context.getResources();
        int padLeft = resources.getDimensionPixelSize(DimenResources.sectionHeaderPaddingLeft);
        int padRight = resources.getDimensionPixelSize(DimenResources.sectionHeaderPaddingRight);
        int padTopBottom = resources.getDimensionPixelSize(DimenResources.sectionHeaderPaddingVertical);

        // initialize vars
        multiSelectModeActive = false;
        // Starts at 2 so the first click, which enters the mode, lands on the select-all state.
        selectedState = 2;

        // configure view
        setPadding(padLeft, padTopBottom, padRight, padTopBottom);
        setBackgroundResource(ColorResources.sectionHeaderBackground);
        // Draws the whole header slightly translucent, including its children.
        setAlpha(0.9f);
        setFocusable(false);

        // title view
        titleView = new TextView(context);
        // Pixel unit is required here, because the size is already converted to pixels by
        // getDimensionPixelSize().
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(DimenResources.sectionHeaderTitleTextSize));
        titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), ColorResources.sectionHeaderTitle, context.getTheme()));
        titleView.setSingleLine(true);
        // The title truncates in the middle, keeping both ends visible; the subtitle below
        // truncates at the end.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(titleView);

        // subtitle view
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(DimenResources.sectionHeaderSubtitleTextSize));
        subtitleView.setTextColor(ResourcesCompat.getColor(context.getResources(), ColorResources.sectionHeaderSubtitle, context.getTheme()));
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden until setSubtitle() gets non-empty text; while GONE, measure and layout reserve
        // no space for it.
        subtitleView.setVisibility(View.GONE);
        addView(subtitleView);

        // enter/exit multiselect mode button
        multiSelectButton = new ImageButton(context);
        // Resource 0 removes the default ImageButton background, so only the icon draws on the
        // header background.
        multiSelectButton.setBackgroundResource(0);
        multiSelectButton.setPadding(resources.getDimensionPixelSize(DimenResources.sectionHeaderButtonPaddingLeft), 0, 0, 0);
        // Matches the inactive-mode image that updateButtonImage() would choose.
        multiSelectButton.setImageResource(DrawableResources.multiSelectUnchecked);
        // This view handles the click itself, so onClick() must recognize the button by reference.
        multiSelectButton.setOnClickListener(this);
        addView(multiSelectButton);
    }


    /**
     * Creates default LayoutParams.
     *
     * @return LayoutParams object.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Used by the addView() calls in init(), which pass no layout params.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    ////////////////////////////////////////////
    //  MediaSectionHeaderView.SectionHeaderDelegate
    ////////////////////////////////////////////

    public SectionHeaderDelegate getDelegate()
    {
        return delegate;
    }


    /**
     * Returns the selected state.
     * @return Selected state.
     */
    public int getSelectedState()
    {
        return selectedState;
    }


    /**
     * Returns the subtitle text.
     *
     * @return Subtitle text.
     */
    public String getSubtitle()
    {
        return (String)subtitleView.getText();
    }


    /**
     * Returns the title text.
     *
     * @return Title text.
     */
    public String getTitle()
    {
        return (String)titleView.getText();
    }


    ////////////////////////////////////////////
    //  View.OnClickListener
    ////////////////////////////////////////////

    /**
     * Implements OnClickListener interface, handle click for multi-select button.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Only the multi-select button registers this listener (see init()), but other views are
        // ignored in case it is reused.
        if (view == multiSelectButton)
        {
            // Previous values are kept so the delegate is told about real transitions only, not
            // every click.
            int prevSelectedState = selectedState;
            boolean prevMultiSelectModeActive = multiSelectModeActive;

            if (!multiSelectModeActive)
            {
                // enter multi-select mode
                multiSelectModeActive = true;
                selectedState = 2;
            }
            else if (selectedState == 0 || selectedState == 1)
            {
                // switch to the selected state
                selectedState = 2;
            }
            else
            {
                // switch to the deselected state
                selectedState = 0;
            }

            // notify delegate
            if (delegate != null)
            {
                // Eligibility is checked only after the fields were already switched above, so a
                // refusal must undo them. With no delegate the mode is entered without any check
                // and nothing is notified.
                if (!prevMultiSelectModeActive && multiSelectModeActive)
                {
                    // check eligibility
                    if (delegate.sectionHeaderShouldAllowMultiSelectMode(this))
                    {
                        // notify delegate
                        delegate.sectionHeaderDidDetectMultiSelectModeEnterGesture(this);

                        // entering multi-select mode selects all
                        delegate.sectionHeaderDidDetectSelectAllGesture(this);
                    }
                    else
                    {
                        // disable multi-select mode
                        multiSelectModeActive = false;
                        // Restores the same values init() starts with. The selection check below
                        // is skipped whenever this block runs.
                        selectedState = 2;
                    }
                }

                // check for selection updates
                else if (multiSelectModeActive && prevSelectedState != selectedState)
                {
                    // check for select-all
                    if (selectedState == 2)
                    {
                        // notify delegate
                        delegate.sectionHeaderDidDetectSelectAllGesture(this);
                    }
                    else if (selectedState == 0)
                    {
                        // notify delegate
                        delegate.sectionHeaderDidDetectDeselectAllGesture(this);
                    }
                }
            }

            // update button image
            updateButtonImage();
        }
    }


    ////////////////////////////////////////////
    //  ViewGroup
    ////////////////////////////////////////////

    /**
     * Implements ViewGroup method, lays out child views.
     *
     * @param changed <b>true</b> if size or position changed.
     * @param l new left.
     * @param t new top.
     * @param r new right.
     * @param b new bottom.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are placed inside the padding. Negative content sizes are clamped to 0 when the
        // view is smaller than its padding.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int height = Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 0);
        int titleViewHeight  = titleView.getMeasuredHeight();
        int subtitleViewHeight = 0;
        int buttonWidth = 0;

        // initialize heights of subliminal views
        if (subtitleView.getVisibility() != View.GONE)
            subtitleViewHeight = subtitleView.getMeasuredHeight();

        // compute width/height of button
        if (multiSelectButton.getVisibility() != View.GONE)
            buttonWidth = multiSelectButton.getMeasuredWidth();

        // layout title view
        top += (height - (titleViewHeight + subtitleViewHeight)) / 2;
        // Title and subtitle are centred as one block, with the button's width kept free on the
        // right. Example: content height 48, title 20, subtitle 16 gives a top offset of (48 - 36)
        // / 2 = 6.
        titleView.layout(left, top, left + width - buttonWidth, top + titleViewHeight);

        // layout subtitle view
        if (subtitleView.getVisibility() != View.GONE)
            subtitleView.layout(left, top + titleViewHeight, left + width - buttonWidth, top + titleViewHeight + subtitleViewHeight);

        // layout button view
        if (multiSelectButton.getVisibility() != View.GONE)
            multiSelectButton.layout(left + width - buttonWidth, getPaddingTop(), left + width, getPaddingTop() + height);
    }


    /**
     * Measures the child views and determines the size of this view.
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The button is measured at its natural size. Title and subtitle get AT_MOST the width
        // left over after the button.
        int unspecifiedSize = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = 0;
        int height = 0;
        int subliminalsWidth = 0;
        int subliminalsHeight = 0;
        int subtitleWidth = 0;
        int subtitleHeight = 0;

        // compute total width and height needed by subliminal views
        if (multiSelectButton.getVisibility() != View.GONE)
        {
            // note that we always take the native sizes of the subliminal views
            multiSelectButton.measure(unspecifiedSize, unspecifiedSize);

            // add up widths
            subliminalsWidth = multiSelectButton.getMeasuredWidth();
            // The button's height is taken as a minimum content height below, since the button is
            // laid out across the full content height.
            subliminalsHeight = multiSelectButton.getMeasuredHeight();
        }

        // get the avail width for the title and subtitle views
        int subtitleWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth - subliminalsWidth, MeasureSpec.AT_MOST);

        // measure child views
        titleView.measure(subtitleWidthSpec, unspecifiedSize);
        // A GONE subtitle is not measured and adds 0 to both width and height.
        if (subtitleView.getVisibility() != View.GONE)
        {
            subtitleView.measure(subtitleWidthSpec, unspecifiedSize);
            subtitleWidth = subtitleView.getMeasuredWidth();
            subtitleHeight = subtitleView.getMeasuredHeight();
        }

        // compute width (if needed)
        if (widthMode != MeasureSpec.EXACTLY)
        {
            // width could be whatever it needs to be (Math.max handles non-existent subviews, which is 0)
            int contentWidth = Math.max(titleView.getMeasuredWidth(), subtitleWidth);

            // add subliminal view bits
            contentWidth += subliminalsWidth;

            // add padding
            contentWidth += getPaddingLeft() + getPaddingRight();

            // watch out for a minimum width
            width = Math.max(contentWidth, getSuggestedMinimumWidth());

            // Example, AT_MOST 300: title 200, subtitle 150, button 48 and padding 16 + 16 give
            // 280, which fits. A result over 300 would be capped at 300.
            if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(width, availableWidth);
        }
        else
        {
            width = availableWidth;
        }

        // compute height (if needed)
        if (heightMode != MeasureSpec.EXACTLY)
        {
            // base height on max of title + subtitle and subliminal views
            int contentHeight = Math.max(titleView.getMeasuredHeight() + subtitleHeight, subliminalsHeight);

            // add padding
            contentHeight += getPaddingTop() + getPaddingBottom();

            // watch out for a minimum height
            height = Math.max(contentHeight, getSuggestedMinimumHeight());

            // Example: title 20 plus subtitle 16 is 36, below a 48 px button. 48 plus padding 8 +
            // 8 gives 64, then capped if the mode is AT_MOST.
            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(height, availableHeight);
        }
        else
        {
            height = availableHeight;
        }

        // set dimensions
        setMeasuredDimension(width, height);
    }


    ////////////////////////////////////////////
    //  View
    ////////////////////////////////////////////

    /**
     * Implements View method to consume all touch events.
     *
     * @param event MotionEvent object.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // hold event if it hits our view
        return true;
    }


    /**
     * Sets the delegate.
     *
     * @param delegate Delegate.
     */
    public void setDelegate(SectionHeaderDelegate delegate)
    {
        this.delegate = delegate;
    }


    /**
     * Sets the multi-select mode based on the provided param.
     *
     * @param isActive True to set the multi-select mode, else false.
     */
    public void setMultiSelectModeActive(boolean isActive)
    {
        // only update state if different
        if (multiSelectModeActive != isActive)
        {
            // update vars
            multiSelectModeActive = isActive;

            // update image
            updateButtonImage();
        }
    }


    /**
     * Sets the selected state.
     * @param state New selected state.
     */
    public void setSelectedState(int state)
    {
        // only mutate if different
        if (selectedState != state)
        {
            // update state
            selectedState = state;

            // The image is refreshed only while active, because an inactive header always shows
            // unchecked. The new state shows once the mode is turned on.
            if (multiSelectModeActive)
                updateButtonImage();
        }
    }


    /**
     * Sets whether to show the multi select button.
     *
     * @param showMultiSelectButton True to show, else false.
     */
    public void setShowsMultiSelectButton(boolean showMultiSelectButton)
    {
        // GONE rather than INVISIBLE, so measure and layout give the button's width to the title
        // and subtitle.
        if (showMultiSelectButton)
            multiSelectButton.setVisibility(View.VISIBLE);
        else
            multiSelectButton.setVisibility(View.GONE);
    }


    /**
     * Sets the subtitle text.
     *
     * @param subtitle Subtitle text.
     */
    public void setSubtitle(String subtitle)
    {
        // Null is treated as empty text, which hides the subtitle.
        if (subtitle == null)
            subtitle = "";

        subtitleView.setText(subtitle);

        if (subtitleView.getText().length() > 0)
            subtitleView.setVisibility(View.VISIBLE);
        else
            subtitleView.setVisibility(View.GONE);

        // Showing or hiding the subtitle changes the measured height, so a new layout pass is
        // needed.
        requestLayout();
    }


    /**
     * Sets the subtitle text color.
     *
     * @param color Subtitle text color.
     */
    public void setSubtitleColor(int color)
    {
        subtitleView.setTextColor(color);
    }


    /**
     * Sets the title text.
     *
     * @param title Title text.
     */
    public void setTitle(String title)
    {
        if (title == null)
            title  = "";

        titleView.setText(title);

        // Title text may change the measured width when the width mode is not EXACTLY.
        requestLayout();
    }


    /**
     * Sets the title text color.
     *
     * @param color Title text color.
     */
    public void setTitleColor(int color)
    {
        titleView.setTextColor(color);
    }
}
