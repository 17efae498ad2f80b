package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View for managing the creation and layout of section index entries.
 */
public final class SectionIndexView extends View {

    /**
     * Callers fill the public fields. offset, height and textWidth are computed by layoutEntries.
     */
    public static final class IndexEntry {
        /** Section or chapter title */
        public String title;

        /** Item position within the table */
        public int position;

        /** Number of items in the section, including the specified position */
        public int count;

        /** Flag indicating whether the entry is a section or a chapter */
        public boolean isChapter;

        /**
         * offset is measured from the top padding. height includes the spacing that follows the
         * entry.
         */
        private int offset;
        private int height;
        private float textWidth;
    }

    private int currentPosition;
    private float touchY;
    /**
     * Set as a side effect of findEntryAt: the touch's relative position inside the hit entry, in
     * [0, 1).
     */
    private float entryOffsetFraction;
    private boolean dragging;

    private List<IndexEntry> indexEntries;
    private int totalHeight;
    private int maxTextWidth;

    private TextPaint sectionTextPaint;
    private int sectionTextColor;
    private int sectionHighlightColor;
    private float sectionSpacing;

    private TextPaint chapterTextPaint;
    private int chapterTextColor;
    private int chapterHighlightColor;
    private float chapterSpacing;

    private TableView tableView;

    private Animator visibilityAnimator;
    /**
     * -1 means no pending value. Only one of the two is set while an animation runs.
     */
    private int pendingShowVisibility;
    private int pendingHideVisibility;

    private Runnable pendingShowRunnable;

    /**
     * A show is applied when the animation starts, so the view is visible while sliding in. A hide
     * is applied at the end, so the view stays visible while sliding out.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            visibilityAnimator = null;
            if (pendingHideVisibility != -1) {
                applyVisibilityNow(pendingHideVisibility);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (pendingShowVisibility != -1) {
                applyVisibilityNow(pendingShowVisibility);
            }
        }
    };

    public SectionIndexView(Context context) {
        this(context, null/*attrs*/);
    }

    public SectionIndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0/*defStyle*/);
    }

    public SectionIndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        indexEntries = new ArrayList<IndexEntry>();
        sectionTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        sectionTextColor = Color.WHITE;

        chapterTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        chapterTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        chapterTextColor = Color.WHITE;

        // -1 marks that no touch is in progress; isTouching tests for exactly this value.
        this.touchY = -1.0f;
    }

    /**
     * Returns the highlight color for a chapter entry.
     *
     * @return Color value
     */
    public int getChapterHighlightColor() {
        return chapterHighlightColor;
    }

    /**
     * Returns the spacing between a chapter entry and the next entry.
     *
     * @return Spacing value
     */
    public int getChapterSpacing() {
        return (int)chapterSpacing;
    }

    /**
     * Returns the text color for a chapter entry.
     *
     * @return Color value
     */
    public int getChapterTextColor() {
        return chapterTextColor;
    }

    /**
     * Returns the text size of a chapter entry.
     *
     * @return Text size in pixels
     */
    public float getChapterTextSize() {
        return chapterTextPaint.getTextSize();
    }

    /**
     * Returns the current position, i.e. the last item position for which a section entry was highlighted.
     *
     * @return The position within the associated table view
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns the index entries that are currently bound to the view.
     *
     * @return A list of IndexEntry instances
     */
    public List<IndexEntry> getIndexEntries() {
        return indexEntries;
    }

    /**
     * Returns the highlight color for a section entry.
     *
     * @return Color value
     */
    public int getSectionHighlightColor() {
        return sectionHighlightColor;
    }

    /**
     * Returns the spacing between a section entry and the next entry.
     *
     * @return Spacing value
     */
    public int getSectionSpacing() {
        return (int)sectionSpacing;
    }

    /**
     * Returns the text color for a section entry.
     *
     * @return Color value
     */
    public int getSectionTextColor() {
        return sectionTextColor;
    }

    /**
     * Returns the text size of a section entry.
     *
     * @return Text size in pixels
     */
    public float getSectionTextSize() {
        return sectionTextPaint.getTextSize();
    }

    /**
     * Returns the table view to which the section index entries are bound.
     *
     * @return A TableView instance
     */
    public TableView getTableView() {
        return tableView;
    }

    /**
     * Sets the view's visibility using the specified delay.
     *
     * @param visibility The new visibility value. Must be one of VISIBLE, INVISIBLE, or GONE
     * @param animate Flag indicating whether to animate the change
     * @param delay Delay (in milliseconds) before performing the visibility change
     */
    public void setVisibilityDelayed(final int visibility, final boolean animate, long delay) {
        // Any earlier delayed change is dropped, even when this call then returns early.
        if (pendingShowRunnable != null) {
            removeCallbacks(pendingShowRunnable);
        }
        // Compares against the running animation's target, so repeated requests don't restart it.
        if (getTargetVisibility() == visibility) {
            return;
        }
        if (delay > 0) {
            pendingShowRunnable = new Runnable() {
                @Override
                public void run() {
                    applyVisibility(visibility, animate);
                    pendingShowRunnable = null;
                }
            };
            postDelayed(pendingShowRunnable, delay);
        } else {
            applyVisibility(visibility, animate);
        }
    }

    /**
     * Sets the view's visibility, optionally animating the change.
     *
     * @param visibility The new visibility value. Must be one of VISIBLE, INVISIBLE, or GONE.
     * @param animate Flag indicating whether to animate the change
     */
    public void setVisibilityAnimated(int visibility, boolean animate) {
        setVisibilityDelayed(visibility, animate, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int contentWidth = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        float sectionTextHeight = sectionTextPaint.getTextSize();
        float chapterTextHeight = chapterTextPaint.getTextSize();
        for (IndexEntry entry : indexEntries) {
            float textHeight;
            TextPaint textPaint;
            if (entry.isChapter) {
                textHeight = chapterTextHeight;
                textPaint = chapterTextPaint;
            } else {
                textHeight = sectionTextHeight;
                textPaint = sectionTextPaint;
            }

            // An entry is highlighted when the position falls in [position, position + count). For
            // example, position 10 with count 5 covers 10–14.
            if (currentPosition >= entry.position && currentPosition < entry.position + entry.count) {
                textPaint.setColor(entry.isChapter ? chapterHighlightColor : sectionHighlightColor);
            } else {
                textPaint.setColor(entry.isChapter ? chapterTextColor : sectionTextColor);
            }

            // Right-aligns each title within the content area.
            float tx = left + contentWidth - entry.textWidth;
            // The baseline is approximated as the entry top plus the text size.
            float ty = top + entry.offset + textHeight;
            canvas.drawText(entry.title, tx, ty, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout passes the real height so spare space is spread across entries. Measuring passes
        // -1 to get the natural size.
        int availableHeight = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
        layoutEntries(availableHeight);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        layoutEntries(-1);

        int height = Math.max(totalHeight, 0) + getPaddingTop() + getPaddingBottom();
        int width = Math.max(maxTextWidth, 0) + getPaddingLeft() + getPaddingRight();

        height = Math.max(height, getSuggestedMinimumHeight());
        width = Math.max(width, getSuggestedMinimumWidth());

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                beginTouch(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                return true;

            case MotionEvent.ACTION_CANCEL:
                endTouch(event, true);
                return true;

            case MotionEvent.ACTION_UP:
                endTouch(event, false);
                return true;
        }

        return false;
    }

    /**
     * Sets the highlight color for a chapter entry.
     *
     * @param chapterHighlightColor Color value
     */
    public void setChapterHighlightColor(int chapterHighlightColor) {
        this.chapterHighlightColor = chapterHighlightColor;
        invalidate();
    }

    /**
     * Sets the spacing between a chapter entry and the next entry.
     *
     * @param chapterSpacing Spacing value
     */
    public void setChapterSpacing(int chapterSpacing) {
        this.chapterSpacing = chapterSpacing;
        requestLayout();
    }

    /**
     * Sets the text color for a chapter entry.
     *
     * @param chapterTextColor Color value
     */
    public void setChapterTextColor(int chapterTextColor) {
        this.chapterTextColor = chapterTextColor;
        invalidate();
    }

    /**
     * Sets the text size of a chapter entry.
     *
     * @param chapterTextSize Text size in pixels
     */
    public void setChapterTextSize(float chapterTextSize) {
        this.chapterTextPaint.setTextSize(chapterTextSize);
        requestLayout();
    }

    /**
     * Sets the current position to use for highlighting the corresponding section entry.
     *
     * @param currentPosition The current position within the associated table view
     */
    public void setCurrentPosition(int currentPosition) {
        // Ignored during a touch so outside scrolling doesn't fight the finger.
        if (isTouching())
            return;

        updateCurrentPosition(currentPosition, true/*updateScrollPosition*/);
    }

    /**
     * Sets the index entries that should be bound to the view.
     *
     * @param indexEntries The table entry instances to bind to the view.
     */
    public void setIndexEntries(List<IndexEntry> indexEntries) {
        // null becomes an empty list. A non-null list is kept by reference, and layoutEntries
        // writes into its entries.
        if (indexEntries != null) {
            this.indexEntries = indexEntries;
        } else {
            this.indexEntries = new ArrayList<IndexEntry>();
        }

        requestLayout();
    }

    /**
     * Sets the highlight color for a section entry.
     *
     * @param sectionHighlightColor Color value
     */
    public void setSectionHighlightColor(int sectionHighlightColor) {
        this.sectionHighlightColor = sectionHighlightColor;
        invalidate();
    }

    /**
     * Sets the spacing between a section entry and the next entry.
     *
     * @param sectionSpacing Spacing value
     */
    public void setSectionSpacing(int sectionSpacing) {
        this.sectionSpacing = sectionSpacing;
        requestLayout();
    }

    /**
     * Sets the text color for a section entry.
     *
     * @param sectionTextColor Color value
     */
    public void setSectionTextColor(int sectionTextColor) {
        this.sectionTextColor = sectionTextColor;
        invalidate();
    }

    /**
     * Sets the text size of a section entry.
     *
     * @param sectionTextSize Text size in pixels
     */
    public void setSectionTextSize(float sectionTextSize) {
        this.sectionTextPaint.setTextSize(sectionTextSize);
        requestLayout();
    }

    /**
     * Sets the table view to which section index entries are bound.
     *
     * @param tableView A TableView instance
     */
    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    /**
     * Sets the view visibility.
     *
     * @param visibility The new visibility value. Must be one of VISIBLE, INVISIBLE, and GONE.
     */
    @Override
    public void setVisibility(int visibility) {
        // Even a plain, immediate change goes through the delayed path, so a pending delayed
        // change is dropped.
        setVisibilityDelayed(visibility, false, 0);
    }

    private int getTargetVisibility() {
        if (visibilityAnimator == null) {
            return getVisibility();
        }

        return pendingShowVisibility != -1 ? pendingShowVisibility : pendingHideVisibility;
    }

    /**
     * Unanimated, VISIBLE shifts the view left by its width and other values reset it to 0,
     * matching the animation's end points.
     */
    private void applyVisibility(int visibility, boolean animate) {
        cancelAnimation();
        if (animate) {
            animateVisibility(visibility);
        } else {
            setTranslationX(visibility == VISIBLE ? -getTransitionDistance() : 0);
            super.setVisibility(visibility);
        }
    }

    /**
     * Calls the superclass directly so the overridden setVisibility isn't re-entered.
     */
    private void applyVisibilityNow(int visibility) {
        super.setVisibility(visibility);
    }

    private void beginTouch(MotionEvent event) {
        setVisibility(VISIBLE);

        touchY = clampedTouchY(event);
        dragging = false;

        float y = touchY + getScrollY();
        IndexEntry entry = findEntryAt(y);
        if (entry != null) {
            updateCurrentPosition(entry.position, false);

            // Requires setTableView before touches arrive.
            tableView.scrollToRowOffset(entry.position, 0);
        }
    }

    private void cancelAnimation() {
        if (visibilityAnimator != null) {
            // Pending values are cleared before cancel(), because cancelling still calls
            // onAnimationEnd and must not apply a stale hide.
            pendingShowVisibility = -1;
            pendingHideVisibility = -1;

            visibilityAnimator.cancel();
            visibilityAnimator = null;
        }
    }

    private float clampedTouchY(MotionEvent event) {
        float y = event.getY();
        y = Math.max(y, 0);
        y = Math.min(y, getHeight());

        return y;
    }

    private void endTouch(MotionEvent event, boolean cancel) {
        touchY = -1;
        dragging = false;
        tableView.fadeOutSectionIndex(true, true/*animate*/);
    }

    private IndexEntry findEntryAt(float y) {
        IndexEntry result = null;

        int top = getPaddingTop();
        for (IndexEntry entry : indexEntries) {
            int entryTop = top + entry.offset;
            int entryBottom = top + entry.offset + entry.height;
            if (y >= entryTop && y < entryBottom) {
                // With entryTop 100, entryBottom 140 and y 110, the fraction is 0.25.
                entryOffsetFraction = (y - entryTop) / (float)(entryBottom - entryTop);
                result = entry;
                break;
            }
        }

        if (result == null)
            entryOffsetFraction = 0;

        return result;
    }

    private int scrollOffsetForPosition(int position) {
        int result = totalHeight;

        // A position before the first entry scrolls to 0. A position not covered by any entry maps
        // to totalHeight.
        if (!indexEntries.isEmpty() && position < indexEntries.get(0).position) {
            result = 0;
        } else {
            for (IndexEntry entry : indexEntries) {
                if (position >= entry.position && position < entry.position + entry.count) {
                    result = entry.offset;
                    break;
                }
            }
        }

        return result;
    }

    private void handleTouchMove(MotionEvent event) {
        if (!dragging) {
            // Handles a move that arrives without a preceding down.
            if (touchY < 0) {
                touchY = clampedTouchY(event);
            }

            if (!dragging) {
                // The finger must travel more than 20 px before dragging starts, so small jitters
                // after a tap don't scroll.
                if (Math.abs(clampedTouchY(event) - touchY) > 20) {
                    dragging = true;
                }
            }
        }

        if (dragging) {
            setVisibility(VISIBLE);

            float y = clampedTouchY(event);
            float height = getHeight();

            // scroll the section index view proportionally to the touch position
            float scrollOffset = Math.max(totalHeight - height, 0) * (y / height);
            // Scroll maps the touch proportionally. With totalHeight 1000, a height of 400 and y
            // at 200, the offset is 600 × 0.5 = 300.
            scrollOffset = Math.min(scrollOffset, totalHeight);
            scrollOffset = Math.max(scrollOffset, 0f);
            scrollTo(0, (int)scrollOffset);

            // find the entry corresponding to the current offset
            y += getScrollY();
            IndexEntry entry = findEntryAt(y);

            if (entry != null) {
                // for chapters, scroll to the chapter position itself
                int tableViewPos = entry.position;

                // for sections, pick the position proportional to the touch offset within the entry
                if (!entry.isChapter) {
                    // A section maps the fraction onto its rows. With count 40 and fraction 0.25,
                    // the position is entry.position + 10; it stays inside the entry because the
                    // fraction is below 1.
                    tableViewPos = (int)(entry.count * entryOffsetFraction) + entry.position;
                }

                updateCurrentPosition(tableViewPos, false/*updateScrollPosition*/);

                tableView.scrollToRowOffset(tableViewPos, 0/*startOffset*/);
            }
        }
    }

    private int getTransitionDistance() {
        return getWidth();
    }

    private boolean isTouching() {
        return (touchY != -1.0f);
    }

    private void layoutEntries(int availableHeight) {
        // Text sizes are rounded up so entries never get less height than the text.
        int sectionTextHeight = (int)Math.ceil(sectionTextPaint.getTextSize());
        int chapterTextHeight = (int)Math.ceil(chapterTextPaint.getTextSize());

        int offset = 0;
        maxTextWidth = 0;
        totalHeight = 0;

        int numEntries = indexEntries.size();

        for (int i = 0; i < numEntries; ++i) {
            IndexEntry entry = indexEntries.get(i);

            int height = 0;

            if (entry.isChapter) {
                entry.textWidth = chapterTextPaint.measureText(entry.title);
                height = chapterTextHeight + (int)chapterSpacing;
            } else {
                entry.textWidth = sectionTextPaint.measureText(entry.title);
                height = sectionTextHeight;

                // Spacing after a section depends on what follows: chapterSpacing when the next
                // entry is a chapter.
                IndexEntry nextEntry = i < numEntries - 1 ? indexEntries.get(i + 1) : null;
                if (nextEntry != null && nextEntry.isChapter) {
                    height += (int)chapterSpacing;
                } else {
                    height += (int)sectionSpacing;
                }
            }

            maxTextWidth = (int)Math.ceil(Math.max(entry.textWidth, maxTextWidth));
            entry.offset = offset;
            entry.height = height;

            offset += height;
        }

        totalHeight = offset;

        // Spare height is shared out. With 105 px available, 80 px used and 4 entries, each gains
        // 6 and the last also gets the residual 1. The residual goes only to the last entry, so no
        // offsets shift.
        if (numEntries > 0 && availableHeight != -1) {
            int extraSpace = Math.max(availableHeight - offset, 0);
            if (extraSpace > 0) {
                // spread the extra space evenly across the entries
                int extraEntrySpace = extraSpace / numEntries;
                int residualSpace = extraSpace - extraEntrySpace * numEntries;

                // update entries with extra space
                offset = 0;
                for (int i = 0; i < numEntries; ++i) {
                    IndexEntry entry = indexEntries.get(i);

                    entry.offset = offset;
                    entry.height += extraEntrySpace;

                    offset += entry.height;
                }

                // use left-over space for last entry
                indexEntries.get(numEntries - 1).height += residualSpace;
            }
        }
    }

    private void updateCurrentPosition(int position, boolean updateScrollPosition) {
        boolean invalidateView = false;

        if (this.currentPosition != position) {
            this.currentPosition = position;
            invalidateView = true;

            if (updateScrollPosition) {
                int top = scrollOffsetForPosition(currentPosition);
                // The scroll is clamped to [0, totalHeight − height].
                scrollTo(0, Math.max(Math.min(top, totalHeight - getHeight()), 0));
            }
        }

        if (invalidateView)
            invalidate();
    }

    private void animateVisibility(int visibility) {
        if (visibility == VISIBLE) {
                pendingShowVisibility = visibility;
                pendingHideVisibility = -1;

                // Animates from the current translation, so reversing mid-animation continues
                // smoothly.
                visibilityAnimator = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), -getTransitionDistance());
        } else {
                pendingShowVisibility = -1;
                pendingHideVisibility = visibility;

                visibilityAnimator = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), 0);
        }

        visibilityAnimator.setDuration(200);
        visibilityAnimator.addListener(animatorListener);
        visibilityAnimator.start();
    }
}
