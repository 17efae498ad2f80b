/*
 * Wraps a ListView in a ViewGroup to show sectioned data. TableAdapter flattens a
 * TableDataSource's sections, header rows and, when a table header is set, a one-row pseudo
 * section into a single run of flat positions. The scroll callbacks use that mapping to find the
 * section under the top edge, donate its header as a sticky view laid out over the list, and slide
 * the table header away or back. A section index view is rebuilt from the data source's index
 * entries and is shown or faded according to the fling speed that TableListView measures. With
 * drag and drop enabled and a delegate set, a long press timer started on touch down begins a drag
 * that draws a bitmap over the list, auto scrolls near the edges and reports to the delegate.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.RowLayout;
import resources.R;

/**
 * A sectioned table view built on top of a ListView. It supports section headers
 * that stick to the top of the list, an optional table header view, a section
 * index and drag and drop of rows.
 */
public final class TableView extends ViewGroup implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {

    /**
     * Both fields keep their default of zero, so this means the first item with no top offset.
     */
    public static final ScrollPosition EMPTY_SCROLL_POSITION = new ScrollPosition();

    /**
     * Milliseconds between ACTION_DOWN and the posted startDrag call; moving or lifting the finger
     * earlier cancels it.
     */
    private static final int LONG_PRESS_TIMEOUT = 400;

    /** Minimum dragging delta to recognize it as being intentional (pixels). */
    private static final float DRAG_DELTA_THRESHOLD = 28f;

    /**
     * Duration of the tableHeaderDeltaY animation that animateHeader starts, in either direction.
     */
    private static final int DRAG_HEADER_ANIMATION_DURATION = 120; // ms

    // Moves slower than this threshold fade out the section index.
    private static final float FLING_DIVIDER_DIRECTIONAL_THRESHOLD = 1000f;

    // Flings faster than this threshold show the section index.
    private static final float FLING_DIVIDER_FORCEFUL_THRESHOLD = 9250f;

    /**
     * Delay in milliseconds that fadeOutSectionIndex uses when delayed is true, as after the list
     * goes idle.
     */
    private static final int SECTION_INDEX_FADE_DELAY = 2000; // msec

    /** Class representing information about a section. */
    private final class SectionInfo {
        /**
         * Number of flat positions the section occupies, counting its header row when hasHeader is
         * set; filled by getCount.
         */
        public int rowCount;
        public boolean hasHeader;
    }

    /**
     * Maps flat list positions to sections and rows. With no table header and two data source
     * sections of 3 and 2 rows, both with headers, rowCounts are 4 and 3 and getCount is 7:
     * position 0 is the first header, 1 to 3 its rows, 4 the second header and 5 to 6 its rows.
     * With a table header, adapter section 0 is the pseudo section and data source section s
     * becomes adapter section s + 1.
     */
    private final class TableAdapter extends BaseAdapter {

        private TableDataSource dataSource;
        private SectionInfo[] sectionInfos;
        /**
         * A value of -1 means sectionInfos must be rebuilt; getCount rebuilds it, and both notify
         * methods set this back to -1.
         */
        private int cachedCount = -1;
        /**
         * Read once from the data source and kept; the notify methods do not reset these two
         * counts, so they stay fixed for this adapter's lifetime.
         */
        private int rowViewTypeCount = -1;
        private int sectionHeaderViewTypeCount = -1;

        public TableAdapter(TableDataSource dataSource) {
            super();
            this.dataSource = dataSource;
        }

        // Translation methods

        private int getSectionCount() {
            // The pseudo section that reserves room for the table header counts as one extra
            // section.
            int sectionCount = dataSource.getNumberOfSections();
            if (tableHeaderView != null) {
                sectionCount += 1;
            }
            return sectionCount;
        }

        /**
         * Shifts the section by one when a table header is set. For the pseudo section it returns
         * a blank RowLayout as tall as the table header, so the first data rows start below the
         * header laid over the list.
         */
        private View getRowViewInternal(int section, int row, View convertView, ViewGroup parent) {
            View rowView = null;
            if (tableHeaderView == null) {
                rowView = dataSource.getRowView(section, row, convertView, parent);
            } else {
                if (section > 0) {
                    rowView = dataSource.getRowView(section - 1, row, convertView, parent);
                } else {
                    if (convertView != null) {
                        rowView = convertView;
                    } else {
                        // The height comes from tableHeaderHeight as of the last onLayout; a
                        // reused convertView keeps the height it was created with.
                        rowView = new RowLayout(parent.getContext());
                        rowView.setPadding(0, 0, 0, 0);
                        rowView.setLayoutParams(new AbsListView.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                tableHeaderHeight, 0));
                    }
                }
            }
            return rowView;
        }

        /**
         * The pseudo section has no header, so null is returned for it.
         */
        private View getSectionHeaderViewInternal(int section, View convertView, ViewGroup parent) {
            View headerView = null;
            if (tableHeaderView == null) {
                headerView = dataSource.getSectionHeaderView(section, convertView, parent);
            } else {
                if (section > 0) {
                    headerView = dataSource.getSectionHeaderView(section - 1, convertView, parent);
                } else {
                    headerView = null;
                }
            }
            return headerView;
        }

        /**
         * The placeholder row gets the last row view type, rowViewTypeCount - 1, so its views are
         * never recycled as data rows.
         */
        private int getRowViewTypeCountInternal() {
            if (rowViewTypeCount < 0) {
                rowViewTypeCount = dataSource.getRowViewTypeCount();
                if (tableHeaderView != null) {
                    // Reserve a separate view type for the placeholder row that
                    // takes up the space of the table header
                    rowViewTypeCount += 1;
                }
            }
            return rowViewTypeCount;
        }

        /**
         * For the pseudo section this reads the field rowViewTypeCount directly, so it needs
         * getRowViewTypeCountInternal to have filled it; getViewTypeCount does that when the
         * ListView receives the adapter.
         */
        private int getRowViewTypeInternal(int section, int row) {
            int rowViewType = -1;
            if (tableHeaderView == null) {
                rowViewType = dataSource.getRowViewType(section, row);
            } else {
                if (section > 0) {
                    rowViewType = dataSource.getRowViewType(section - 1, row);
                } else {
                    // For the faux row view used to take up space for the table header,
                    // we know the item type
                    rowViewType = rowViewTypeCount - 1;
                }
            }
            return rowViewType;
        }

        private int getSectionHeaderViewTypeCountInternal() {
            if (sectionHeaderViewTypeCount < 0) {
                sectionHeaderViewTypeCount = dataSource.getSectionHeaderViewTypeCount();
            }
            return sectionHeaderViewTypeCount;
        }

        /**
         * Returns the row count without the header row; getCount adds that row when the section
         * has a header.
         */
        private int getRowCountForSection(int section) {
            int rowCount = -1;
            if (tableHeaderView == null) {
                rowCount = dataSource.getNumberOfRowsForSection(section);
            } else {
                if (section > 0) {
                    rowCount = dataSource.getNumberOfRowsForSection(section - 1);
                } else {
                    // There is always one row in the table header pseudo section
                    rowCount = 1;
                }
            }
            return rowCount;
        }

        /**
         * The pseudo section keeps -1, which is never used because hasHeaderForSectionInternal is
         * false for it.
         */
        private int getSectionHeaderViewTypeInternal(int section) {
            int headerViewType = -1;
            if (tableHeaderView == null) {
                headerViewType = dataSource.getSectionHeaderViewType(section);
            } else if (section > 0) {
                headerViewType = dataSource.getSectionHeaderViewType(section - 1);
            }
            return headerViewType;
        }

        /**
         * Returns false for the pseudo section, so it never gets a header row or a sticky header.
         */
        private boolean hasHeaderForSectionInternal(int section) {
            boolean hasHeaderForSection = false;
            if (tableHeaderView == null) {
                hasHeaderForSection = dataSource.hasHeaderForSection(section);
            } else {
                if (section > 0) {
                    hasHeaderForSection = dataSource.hasHeaderForSection(section - 1);
                }
            }
            return hasHeaderForSection;
        }

        // The Adapter implementation

        @Override
        public boolean areAllItemsEnabled() {
            // Header positions are disabled through isEnabled, so not every item is enabled.
            return false;
        }

        /**
         * Sums rowCount of every section before the given one, giving the flat position where that
         * section starts. With rowCounts 4 and 3, section 1 starts at 4; a section past the end is
         * clamped and yields the total, 7. Needs sectionInfos built by getCount.
         */
        public int getSectionOffset(int section) {
            int numberOfSections = sectionInfos.length;
            int sectionOffset = 0;
            for (int i = 0; i < Math.min(numberOfSections, section); i++) {
                sectionOffset += sectionInfos[i].rowCount;
            }
            return sectionOffset;
        }

        /**
         * A row of -1 yields the section start, which is the header position when there is one.
         * Otherwise it skips the header. With rowCounts 4 and 3 and both headers, section 1 row 1
         * gives 4 + 1 + 1 = 6.
         */
        public int getFlatPositionForRow(int section, int row) {
            int flatPosition = getSectionOffset(section);
            if (row > -1) {
                SectionInfo sm = sectionInfos[section];
                if (sm.hasHeader) {
                    flatPosition += 1;
                }
                flatPosition += row;
            }
            return flatPosition;
        }

        @Override
        public int getCount() {
            // Rebuilds the per section table only after a notify has reset cachedCount, so the
            // other lookups must run after at least one getCount call.
            if (cachedCount < 0) {
                int numberOfSections = getSectionCount();
                cachedCount = 0;
                sectionInfos = new SectionInfo[numberOfSections];
                for (int i = 0; i < numberOfSections; i++) {
                    int rowCount = 0;
                    rowCount = getRowCountForSection(i);
                    boolean hasHeader = hasHeaderForSectionInternal(i);
                    if (hasHeader) {
                        rowCount++;
                    }
                    sectionInfos[i] = new SectionInfo();
                    sectionInfos[i].rowCount = rowCount;
                    sectionInfos[i].hasHeader = hasHeader;
                    cachedCount += rowCount;
                }
            }
            return cachedCount;
        }

        @Override
        public Object getItem(int flatPosition) {
            return null;
        }

        @Override
        public long getItemId(int flatPosition) {
            // Ids are the flat positions themselves, which is what hasStableIds reports.
            return (long) flatPosition;
        }

        /**
         * Header types are numbered after all row types. With two row types and a header type of
         * 0, a header gets view type 2.
         */
        @Override
        public int getItemViewType(int flatPosition) {
            int section = getSectionForPosition(flatPosition);
            if (isSectionHeaderPosition(flatPosition)) {
                return rowViewTypeCount + getSectionHeaderViewTypeInternal(section);
            } else {
                int row = getRowIndexInSection(flatPosition);
                return getRowViewTypeInternal(section, row);
            }
        }

        /**
         * Finds the section, subtracts its start and skips its header. With rowCounts 4 and 3,
         * flat position 6 lies in section 1, starting at 4: 6 - 4 = 2, minus the header gives row
         * 1.
         */
        public int getRowIndexInSection(int flatPosition) {
            int section = getSectionForPosition(flatPosition);
            int sectionOffset = getSectionOffset(section);
            int offset = flatPosition - sectionOffset;
            if (sectionInfos[section].hasHeader) {
                offset -= 1;
            }
            return offset;
        }

        /**
         * Adds up section sizes until the running total passes the position, then steps back one.
         * With rowCounts 4 and 3 and position 4: the total goes 0 to 4 (section 1), then 4 to 7
         * (section 2), and 7 > 4 stops the loop, so it returns 1. Position 3 stops after the first
         * step and returns 0.
         */
        public int getSectionForPosition(int position) {
            int sectionCount = sectionInfos.length;
            int offset = 0;
            int section = 0;
            while (offset <= position && section <= sectionCount) {
                offset += sectionInfos[section++].rowCount;
            }
            return section - 1;
        }

        @Override
        public View getView(int flatPosition, View convertView, ViewGroup parent) {
            // The tag under R.id.lv3 records the view type a view was bound with. A convertView is
            // handed to the data source only when that tag matches the type needed now; otherwise
            // null is passed and a new view is built.
            int viewType = -1;
            int oldConverterViewType = -1;
            View view = null;
            int section = getSectionForPosition(flatPosition);
            if (convertView != null) {
                Object tag = convertView.getTag(R.id.lv3);
                if (tag instanceof Integer) {
                    oldConverterViewType = (Integer) tag;
                }
            }
            if (isSectionHeaderPosition(flatPosition)) {
                if (hasHeaderForSectionInternal(section)) {
                    viewType = rowViewTypeCount + getSectionHeaderViewTypeInternal(section);
                    view = getSectionHeaderViewInternal(section, viewType != oldConverterViewType ? null : convertView, parent);
                    if (view != null) {
                        // The header at the sticky position stays in the list, but invisible,
                        // because the sticky copy is drawn over that spot.
                        if (flatPosition == stickyHeaderPosition) {
                            view.setVisibility(View.INVISIBLE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                        view.setTag(R.id.lv3, viewType);
                    }
                }
            } else {
                int row = getRowIndexInSection(flatPosition);
                viewType = getRowViewTypeInternal(section, row);
                view = getRowViewInternal(section, row, viewType != oldConverterViewType ? null : convertView, parent);
                if (view != null) {
                    view.setTag(R.id.lv3, viewType);
                }
            }
            return view;
        }

        @Override
        public final int getViewTypeCount() {
            // Row types plus header types, matching the offset used in getItemViewType.
            return getRowViewTypeCountInternal() + getSectionHeaderViewTypeCountInternal();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * The count includes the header row. showStickyHeader uses it to find the flat position of
         * the section's last item.
         */
        public int getSectionItemCount(int section) {
            SectionInfo sm = sectionInfos[section];
            return sm.rowCount;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers cannot be clicked or selected as list items.
            return !isSectionHeaderPosition(position);
        }

        public boolean isSectionHeaderPosition(int position) {
            int section = getSectionForPosition(position);
            SectionInfo sm = sectionInfos[section];
            return sm.hasHeader && getSectionOffset(section) == position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clearing the cache before super notifies the observers means they read the new
            // counts when they call getCount.
            cachedCount = -1;
            sectionInfos = null;
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            cachedCount = -1;
            sectionInfos = null;
            super.notifyDataSetInvalidated();
        }
    }

    /**
     * ListView that tracks vertical velocity to show or fade the section index and, when drag and
     * drop is active, routes touches into the outer TableView's drag state.
     */
    private final class TableListView extends ListView {

        private PointF downPoint;
        private float touchDownY;
        private float previousY;
        private float currentY;

        private int maxFlingVelocity;
        private VelocityTracker velocityTracker;

        private float flingVelocity;

        public TableListView(Context context) {
            super(context);
            initTouchState(context);
        }

        private void ensureVelocityTracker() {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
        }

        /**
         * NaN marks that no gesture position has been recorded yet.
         */
        private void initTouchState(Context context) {
            previousY = Float.NaN;
            currentY = Float.NaN;
            downPoint = new PointF();
            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        /**
         * Only acts when drag and drop is enabled and a delegate is set. Down records the point
         * and starts the long press timer. A move beyond the threshold, an up or a cancel ends an
         * active drag through prepareDrop and cancelDrag, or otherwise cancels the pending timer.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!dragAndDropEnabled || dragAndDropDelegate == null) {
                return super.onInterceptTouchEvent(event);
            }
            // The long press runnable passes this stored event to startDrag, and edge scrolling
            // reuses it.
            lastMotionEvent = event;
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downPoint.x = event.getX();
                    downPoint.y = event.getY();
                    startLongPressTimer();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each axis is checked separately: a 30 px move along either one exceeds the
                    // 28 px threshold, while 20 px on both does not.
                    float deltaX = Math.abs(event.getX() - downPoint.x);
                    float deltaY = Math.abs(event.getY() - downPoint.y);
                    if (deltaX > DRAG_DELTA_THRESHOLD || deltaY > DRAG_DELTA_THRESHOLD) {
                        if (dragState == DragState.DRAG_IN_PROGRESS) {
                            prepareDrop(lastMotionEvent);
                            cancelDrag();
                        } else {
                            cancelLongPressTimer();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        prepareDrop(lastMotionEvent);
                        cancelDrag();
                    } else {
                        cancelLongPressTimer();
                    }
                    break;
            }
            // Once startDrag has set dragStarted, the next event is intercepted so the rest of the
            // gesture reaches onTouchEvent. The flag is cleared at once, and a call without it
            // resets dragState to DRAG_NONE.
            boolean interceptTouchEvent = dragStarted;
            if (!dragStarted) {
                dragState = DragState.DRAG_NONE;
            }
            dragStarted = false;
            interceptTouchEvent = interceptTouchEvent || super.onInterceptTouchEvent(event);
            return interceptTouchEvent;
        }

        /** Prepare for the user dropping the drag bitmap. */
        private void prepareDrop(MotionEvent ev) {
            // Marks the drag as ending and reports a cancel at the last hit point; callers then
            // run cancelDrag, which resets the state to DRAG_NONE.
            dragState = DragState.DRAG_WILL_COMPLETE;
            dragAndDropDelegate.onDragCancelled(TableView.this, dragHitResult.point);
        }

        /**
         * Links the visible children as a doubly linked chain in screen order. Every child is cast
         * to RowLayout, so with drag and drop active all row and header views must be RowLayout
         * instances.
         */
        private void updateRowLinks() {
            if (!dragAndDropEnabled || dragAndDropDelegate == null) {
                return;
            }
            int numRows = getChildCount();
            if (numRows == 0) {
                return;
            }
            // Update the row links so that we can bi-directionally traverse the table
            RowLayout row = (RowLayout) getChildAt(0);
            row.setPreviousRow(null);
            row.setNextRow(null);
            for (int i = 1; i < numRows; i++) {
                RowLayout rowNext = (RowLayout) getChildAt(i);
                row.setNextRow(rowNext);
                rowNext.setPreviousRow(row);
                rowNext.setNextRow(null);
                row = rowNext;
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Skipped during a drag so the row links and listScreenLocation stay as they were when
            // the drag began. listScreenLocation turns raw touch coordinates into list
            // coordinates.
            super.onLayout(changed, left, top, right, bottom);
            if (!dragAndDropEnabled || dragAndDropDelegate == null || dragState == DragState.DRAG_IN_PROGRESS) {
                return;
            }
            updateRowLinks();
            getLocationOnScreen(listScreenLocation);
        }

        /** Track flings for the section index and handle drag and drop (if enabled). */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                return isClickable() || isLongClickable();
            }
            // Stored for startDrag and for the edge scrolling in onScrollStateChanged.
            lastMotionEvent = event;

            final float eventY = event.getY();
            boolean consumed = false;
            ensureVelocityTracker();
            velocityTracker.addMovement(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a gesture; touchDownY is later compared with the last Y to measure
                    // the whole swipe on ACTION_UP.
                    previousY = currentY = eventY;
                    touchDownY = eventY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // If no down was recorded, the first move seeds currentY, so its delta is
                    // zero.
                    if (Float.isNaN(currentY)) {
                        currentY = event.getY();
                    }
                    previousY = currentY;
                    currentY = event.getY();
                    {
                        // Velocity is in pixels per second, capped at the system maximum fling
                        // velocity. The index fades out at once for a move slower than 1000 px/s,
                        // for a pull down while the first item is visible, or for a push up while
                        // the last item is visible. A 600 px/s move with any delta fades it.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        float yvel = Math.abs(velocityTracker.getYVelocity());
                        float deltaDirection = currentY - previousY;
                        if ( ((Math.abs(deltaDirection) > 0) && (yvel < FLING_DIVIDER_DIRECTIONAL_THRESHOLD)) ||
                                (getFirstVisiblePosition() == 0 && (deltaDirection > 0)) ||
                                (getLastVisiblePosition() == adapter.getCount() - 1 && (deltaDirection < 0))) {
                            fadeOutSectionIndex(true /* animated */, false /* delayed */);
                        }
                    }
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        continueDrag(event);
                        consumed = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (velocityTracker != null) {
                        // The index is shown only when the swipe covered more than 20 px, the
                        // release speed exceeds 9250 px/s, and the fling is not toward an end
                        // already reached. With the first item visible and the finger moved down
                        // by 300 px, the third condition fails and nothing is shown.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        flingVelocity = Math.abs(velocityTracker.getYVelocity());
                    } else {
                        flingVelocity = 0;
                    }
                    {
                        float deltaTouchDown = currentY - touchDownY;
                        if ((Math.abs(deltaTouchDown) > 20) &&
                                (flingVelocity > FLING_DIVIDER_FORCEFUL_THRESHOLD) &&
                                (getFirstVisiblePosition() != 0 || deltaTouchDown <= 0) &&
                                (getLastVisiblePosition() != adapter.getCount() - 1 || deltaTouchDown >= 0)) {
                            showSectionIndex(true /* animated */);
                        }
                    }
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        // finishDrop reports onDragDropped and sets DRAG_WILL_COMPLETE, so the
                        // cancel branch that follows skips prepareDrop and only runs cancelDrag.
                        finishDrop(event);
                        consumed = true;
                    }
                    // fall through
                case MotionEvent.ACTION_CANCEL:
                    // Shared by up and cancel: releases the tracker, clears the Y state, reports a
                    // cancel if a drag is still in progress, which only a true ACTION_CANCEL
                    // reaches, and resets the drag.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    previousY = currentY = Float.NaN;
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        prepareDrop(event);
                        consumed = true;
                    }
                    cancelDrag();
                    break;
            }
            // The list still scrolls on the event unless the drag consumed it.
            consumed = consumed || super.onTouchEvent(event);
            return consumed;
        }

    }

    /** Class that describes the position of a drag target within the item list. */
    private static final class DragHitResult {
        /**
         * view is the list child under the point, position its flat position and point the raw
         * screen point used to find it; clear sets position to -1 so isValid fails.
         */
        View view;
        int position;
        PointF point;

        /** Clears this object. */
        public void clear() {
            view = null;
            position = -1;
            point = null;
        }

        /** Returns a boolean indicating if this drag target is valid. */
        public boolean isValid() {
            boolean isValid = false;
            isValid = view != null && position != -1 && point != null;
            return isValid;
        }
    }

    /** Class that describes a section index entry. */
    public static final class SectionIndexEntry {
        /**
         * buildSectionIndexItem reads position as a data source section and count as a row within
         * that section, and hasHeader marks the entry as a chapter.
         */
        public String title;
        public int count;
        public int position;
        public boolean hasHeader;
    }

    /**
     * Supplies sections, rows and views in data source numbering. TableAdapter shifts section
     * numbers when a table header is set, so implementations never see the pseudo section. The
     * type counts are cached by the adapter and must stay constant.
     */
    public interface TableDataSource {

        /** Returns the total number of sections in this TableView. */
        int getNumberOfSections();

        /**
         * Returns the total number of rows in the given section, NOT
         *         including the section header.
         */
        int getNumberOfRowsForSection(int section);

        /**
         * Returns a boolean indicating if the given section has a header
         * to be represented by the section header view.
         */
        boolean hasHeaderForSection(int section);

        /**
         * Returns the type of the section header view to construct. If
         * you use only one type of section header view (or your data source is
         * empty), this method should return 0. If you support different types
         * of headers, this method should return a unique identifier for each
         * section header view.
         */
        int getSectionHeaderViewType(int section);

        /**
         * Returns a View that can represent the header for the given
         * section.
         */
        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        /**
         * Returns the number of different section header view types. As with
         * Adapter.getViewTypeCount, it is assumed to be a constant value.
         */
        int getSectionHeaderViewTypeCount();

        /** Retrieve the flattened section index entries for the receiver. */
        List<SectionIndexEntry> getSectionIndexEntries();

        /**
         * Returns the Type of the row View to construct. If you use only one
         * type of view (or your data source is empty), this method should return
         * 0. If you support different types of rows, this method should return a
         * unique identifier for each row view.
         */
        int getRowViewType(int section, int row);

        /** Returns the View that can represent the given row in the given section. */
        View getRowView(int section, int row, View convertView, ViewGroup parent);

        /**
         * Returns the number of different row view types. As with
         * Adapter.getViewTypeCount, it is assumed to be a constant value.
         */
        int getRowViewTypeCount();

        /** Invoked when the given view is moved to the scrap heap of the TableView. */
        void prepareViewForReuse(View view);

    }

    /**
     * Receives drag events with flat positions and raw screen points. canStartDrag is asked first,
     * then createDragBitmap; a null bitmap is reported through onDragCancelled. A running drag
     * reports onDragMoved or onDragScrolled and ends with onDragDropped on finger up, or
     * onDragCancelled when the gesture is cancelled or moves past the threshold in interception.
     */
    public static interface DragAndDropDelegate {
        Bitmap createDragBitmap(TableView tableView, int position, View view,
                PointF point);

        void onDragScrolled(TableView tableView, int position, View view,
                PointF point);

        void onDragMoved(TableView tableView, int position, View view,
                PointF point);

        void onDragDropped(TableView tableView, int position, View view,
                PointF point);

        void onDragCancelled(TableView tableView, PointF point);

        boolean canStartDrag(TableView tableView, int position, View view,
                PointF point);

    }

    /**
     * Class capturing the drag and drop state.
     */
    private static enum DragState {
        /**
         * DRAG_NONE is idle, DRAG_IN_PROGRESS draws and tracks the bitmap, and DRAG_WILL_COMPLETE
         * holds between reporting the end to the delegate and cancelDrag.
         */
        DRAG_NONE,
        DRAG_IN_PROGRESS,
        DRAG_WILL_COMPLETE
    }

    /**
     * A single Runnable posted to the list for edge scrolling; each run scrolls by the amount most
     * recently set, so a newer drag position changes a pending scroll.
     */
    private static final class AutoScroller implements Runnable {

        private int scrollAmount;
        private TableListView listView;

        public AutoScroller(TableListView listView) {
            this.listView = listView;
        }

        public void setScrollAmount(int pixels) {
            scrollAmount = pixels;
        }

        @Override
        public void run() {
            listView.smoothScrollBy(scrollAmount, 0);
        }

    }

    /**
     * Section found under the sticky line by the last onScroll, or -1 when there is none.
     */
    private int currentSection;
    private TableAdapter adapter;
    private TableDataSource dataSource;
    private TableListView listView;
    /**
     * Set by notifyDataChanged so the next onScroll drops the sticky header, whose positions may
     * refer to the old data.
     */
    private boolean resetPending;
    /**
     * Gates the section index; hasSectionIndex also needs non-empty entries.
     */
    private boolean fastScrollingEnabled;

    /**
     * Posted by scheduleLayout; clearing layoutPending first allows the next request to be queued.
     */
    private Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            layoutPending = false;
            requestLayout();
        }
    };
    private boolean layoutPending;

    private Handler longPressHandler; // Handler instance for delayed long presses
    /**
     * Created with the handler. After the timer fires the handler is set to null but this stays,
     * so a running drag can still post it for edge scrolling.
     */
    private AutoScroller autoScroller;
    private boolean dragStarted; // Whether or not a drag was started by the long press timer
    private MotionEvent lastMotionEvent; // The most recent motion event received by the list view
    private DragState dragState = DragState.DRAG_NONE;
    private DragAndDropDelegate dragAndDropDelegate;
    private boolean dragAndDropEnabled;
    private DragHitResult dragHitResult; // The drag target and hotspot
    private int autoScrollSpeed;
    private Bitmap dragBitmap;
    private PointF dragPoint; // Where the user is currently touching (screen coordinates)
    private PointF dragBitmapPosition; // Where to render the drag bitmap on the canvas
    // Offset of the touch point within the drag bitmap
    private int dragOffsetX;
    private int dragOffsetY;
    // Height of the drag bitmap
    private int dragBitmapHeight;
    /**
     * Filled by TableListView.onLayout outside of drags; subtracted from raw coordinates to place
     * the drag bitmap.
     */
    private int[] listScreenLocation; // Where the list is on the screen

    public static final class ScrollPosition {
        public int firstVisiblePosition;
        public int topOffset;
    }

    /**
     * Stored in lastFirstTop when the first visible item changes. After a downward change it holds
     * 10000, so on the next call with the same item 10000 >= top keeps SCROLL_Y_DOWN; after an
     * upward change it holds -10000, which keeps SCROLL_Y_UP.
     */
    private static final int DRAG_HEADER_DELTA_DISABLED = -10000;
    private static final int SCROLL_Y_NONE = 0;
    private static final int SCROLL_Y_DOWN = 1;
    private static final int SCROLL_Y_UP = 2;

    /**
     * True while animateHeader(true) runs, so onScroll does not restart the hide animation.
     */
    private boolean headerHiding; // An animation is being used to hide the table header
    private Animator headerAnimator;
    private View stickyHeaderView;
    private View tableHeaderView;
    /**
     * 0 shows the header fully and -tableHeaderHeight hides it. ObjectAnimator finds
     * setTableHeaderDeltaY by the property name, so the setter name must match that string.
     */
    private int tableHeaderDeltaY; // Y coordinate of the table header
    private int tableHeaderHeight;
    /**
     * Y coordinate just below the table header, or paddingTop without one; the sticky header rests
     * here and onScroll tests rows against it.
     */
    private int stickyHeaderTop; // Actual position of sticky header
    private int stickyHeaderHeight; // Height of the sticky header
    private int stickyHeaderPosition; // The original flat position of the sticky header
    private int stickyHeaderLastPosition; // The original flat position of the last item of this header
    private int stickyHeaderOffset; // Current "slide" offset of the sticky header

    /**
     * Applied to the wrapped list; this view itself always clips.
     */
    private boolean clipToPadding;
    /**
     * Stored padding that is forwarded to the list; this view's own padding stays zero, and the
     * padding getters return these fields.
     */
    private int paddingTop;
    private int paddingLeft;
    private int paddingRight;
    private int paddingBottom;

    // Scrolling state

    private int scrollDirection = SCROLL_Y_NONE;
    /**
     * -1 means no previous scroll sample; reset when the list goes idle.
     */
    private int lastFirstVisiblePosition = -1;
    private int lastFirstTop = -1;

    // Section index

    private SectionIndexView sectionIndexView;
    /**
     * Shrink the vertical span of the section index in onLayout.
     */
    private int sectionIndexInsetTop;
    private int sectionIndexInsetBottom;

    /** Constructor */
    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Constructor */
    public TableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Focus goes to a descendant first, with this view as a fallback.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setWillNotDraw(false);
        listView = new TableListView(context);
        listView.setOnScrollListener(this);
        listView.setRecyclerListener(this);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollingCacheEnabled(false);
        listView.setFastScrollEnabled(false);
        listView.setDividerHeight(0);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The list is added first, so children added later, such as the headers and the index,
        // draw above it.
        addView(listView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Larger screen densities give a smaller base speed: density 2 gives 75 and density 1
        // gives 150, which scrollIfDraggingNearEdge scales by how far the bitmap is past the edge.
        autoScrollSpeed = (int) (150f / context.getResources().getDisplayMetrics().density);
        listScreenLocation = new int[2];
        clipToPadding = true;

        // -1 means no sticky header is shown.
        stickyHeaderPosition = -1;
        stickyHeaderLastPosition = -1;
        currentSection = -1;

        // Hidden until a fast fling shows it.
        sectionIndexView = new SectionIndexView(context);
        sectionIndexView.setVisibility(GONE);
        sectionIndexView.setTableView(this);
        addView(sectionIndexView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.TableView, 0, 0);
            try {
                // Padding is applied to the wrapped list view
                int padding = a.getDimensionPixelSize(R.styleable.TableView_android_padding, 0);
                paddingLeft = a.getDimensionPixelSize(R.styleable.TableView_android_paddingLeft, padding);
                paddingTop = a.getDimensionPixelSize(R.styleable.TableView_android_paddingTop, padding);
                paddingRight = a.getDimensionPixelSize(R.styleable.TableView_android_paddingRight, padding);
                paddingBottom = a.getDimensionPixelSize(R.styleable.TableView_android_paddingBottom, padding);
                // Goes to the overridden setPadding, which hands the values to the list.
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                // This view always clips; the clipToPadding attribute is applied to the list view.
                clipToPadding = a.getBoolean(R.styleable.TableView_android_clipToPadding, true);
                // Calls the ViewGroup method directly, because the override here only affects the
                // list.
                super.setClipToPadding(true);
                listView.setClipToPadding(clipToPadding);
                // ScrollBars
                int color = a.getInt(R.styleable.TableView_android_scrollbars, 0x0200);
                listView.setVerticalScrollBarEnabled((color & 0x0200) != 0);
                listView.setHorizontalScrollBarEnabled((color & 0x0100) != 0);
                // Overscroll Mode
                color = a.getInt(R.styleable.TableView_android_overScrollMode, 0);
                listView.setOverScrollMode(color);
                // Fading edge
                int fadingEdgeLength = a.getDimensionPixelSize(
                        R.styleable.TableView_android_fadingEdgeLength, listView.getVerticalFadingEdgeLength());
                listView.setFadingEdgeLength(fadingEdgeLength);
                // 0x1000 enables only the horizontal fading edge, 0x2000 only the vertical one,
                // and any other value disables both.
                int fadingEdge = a.getInt(R.styleable.TableView_android_requiresFadingEdge, 0);
                if (fadingEdge == 0x1000) {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(true);
                } else if (fadingEdge == 0x2000) {
                    listView.setVerticalFadingEdgeEnabled(true);
                    listView.setHorizontalFadingEdgeEnabled(false);
                } else {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(false);
                }
                // AbsListView
                color = listView.getCacheColorHint();
                listView.setCacheColorHint(a.getColor(R.styleable.TableView_android_cacheColorHint, color));
                color = listView.getChoiceMode();
                listView.setChoiceMode(a.getInt(R.styleable.TableView_android_choiceMode, color));
                listView.setDrawSelectorOnTop(a.getBoolean(R.styleable.TableView_android_drawSelectorOnTop, false));
                boolean fleg = listView.isFastScrollEnabled();
                listView.setFastScrollEnabled(a.getBoolean(R.styleable.TableView_android_fastScrollEnabled, fleg));
                fleg = listView.isFastScrollAlwaysVisible();
                listView.setFastScrollAlwaysVisible(
                        a.getBoolean(R.styleable.TableView_android_fastScrollAlwaysVisible, fleg));
                color = listView.getScrollBarStyle();
                listView.setScrollBarStyle(a.getInt(R.styleable.TableView_android_scrollbarStyle, color));
                if (a.hasValue(R.styleable.TableView_android_listSelector)) {
                    listView.setSelector(a.getDrawable(R.styleable.TableView_android_listSelector));
                }
                // AbsListView specific
                listView.setScrollingCacheEnabled(a.getBoolean(R.styleable.TableView_android_scrollingCache, false));
                listView.setTranscriptMode(a.getInt(R.styleable.TableView_android_transcriptMode, 0));

                // Section index
                sectionIndexInsetTop = a.getDimensionPixelSize(R.styleable.TableView_sectionIndexInsetTop, 0);
                sectionIndexInsetBottom = a.getDimensionPixelSize(R.styleable.TableView_sectionIndexInsetBottom, 0);
                padding = a.getDimensionPixelSize(R.styleable.TableView_sectionIndexPadding, 0);
                sectionIndexView.setPadding(
                        a.getDimensionPixelSize(R.styleable.TableView_sectionIndexPaddingLeft, padding),
                        a.getDimensionPixelSize(R.styleable.TableView_sectionIndexPaddingTop, padding),
                        a.getDimensionPixelSize(R.styleable.TableView_sectionIndexPaddingRight, padding),
                        a.getDimensionPixelSize(R.styleable.TableView_sectionIndexPaddingBottom, padding));
                sectionIndexView.setBackgroundResource(a.getResourceId(
                        R.styleable.TableView_sectionIndexBackground, 0));
                sectionIndexView.setSectionTextColor(a.getColor(
                        R.styleable.TableView_sectionIndexTextColor, Color.WHITE));
                sectionIndexView.setSectionHighlightColor(a.getColor(
                        R.styleable.TableView_sectionIndexHighlightColor, Color.BLUE));
                sectionIndexView.setSectionTextSize(a.getDimensionPixelSize(
                        R.styleable.TableView_sectionIndexTextSize, 18));
                sectionIndexView.setSectionSpacing(a.getDimensionPixelSize(
                        R.styleable.TableView_sectionIndexSpacing, 18));
                // The chapter values default to the section values set just above, so these calls
                // must come after those.
                sectionIndexView.setChapterTextColor(a.getColor(
                        R.styleable.TableView_sectionIndexChapterTextColor, sectionIndexView.getSectionTextColor()));
                sectionIndexView.setChapterHighlightColor(a.getColor(
                        R.styleable.TableView_sectionIndexChapterHighlightColor,
                        sectionIndexView.getSectionHighlightColor()));
                sectionIndexView.setChapterTextSize(a.getDimensionPixelSize(
                        R.styleable.TableView_sectionIndexChapterTextSize,
                        (int) sectionIndexView.getSectionTextSize()));
                sectionIndexView.setChapterSpacing(a.getDimensionPixelSize(
                        R.styleable.TableView_sectionIndexChapterSpacing,
                        sectionIndexView.getSectionSpacing()));
            } finally {
                // TypedArray must be recycled even if reading an attribute throws.
                a.recycle();
            }
        }
    }

    /**
     * Cancels any running animation and animates from the current delta to -tableHeaderHeight to
     * hide or to 0 to show; each frame goes through setTableHeaderDeltaY, which requests a layout.
     */
    private void animateHeader(final boolean hide) {
        cancelHeaderAnimation();
        if (hide) {
            headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", tableHeaderDeltaY, -tableHeaderHeight);
        } else {
            headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", tableHeaderDeltaY, 0);
        }
        headerAnimator.setDuration(DRAG_HEADER_ANIMATION_DURATION);
        headerAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                headerAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

        });
        // Set before start so an onScroll during the animation already sees the hiding flag.
        headerHiding = hide;
        headerAnimator.start();
    }

    /**
     * Builds one index entry per source entry, then stretches each chapter over every entry up to
     * the next chapter. With a chapter at 0, a plain entry at 5 and a chapter at 8, the first
     * chapter's count becomes 8 - 0 = 8.
     */
    private void buildSectionIndex(final List<SectionIndexEntry> sections) {
        int count = sections.size();
        List<SectionIndexView.IndexEntry> list = new ArrayList<SectionIndexView.IndexEntry>(count);
        SectionIndexView.IndexEntry lastEntry = null;
        for (int i = 0; i < count; i++) {
            SectionIndexEntry entry = sections.get(i);
            SectionIndexEntry nextEntry = ((i + 1) < count) ? sections.get(i + 1) : null;
            SectionIndexView.IndexEntry indexEntry = buildSectionIndexItem(entry, nextEntry);
            list.add(indexEntry);
            if (indexEntry.isChapter) {
                if (lastEntry != null) {
                    lastEntry.count = indexEntry.position - lastEntry.position;
                }
                lastEntry = indexEntry;
            }
        }
        // The last chapter spans to the end of the final entry. A chapter at 8 followed by a last
        // entry at 12 with count 2 gets 12 + 2 - 8 = 6; if the chapter is itself the last entry it
        // keeps its own count.
        if (lastEntry != null) {
            SectionIndexView.IndexEntry indexEntry = list.get(count - 1);
            if (indexEntry != lastEntry) {
                lastEntry.count = indexEntry.position + indexEntry.count - lastEntry.position;
            }
        }
        sectionIndexView.setIndexEntries(list);
    }

    /**
     * Converts a section and row pair to a flat start and makes the entry span up to the next
     * entry's start or the adapter's end, clamped at zero. Without a table header, with rowCounts
     * 4 and 3 and headers, section 1 row 0 gives position 5; as the last entry it ends at 7, for a
     * count of 2. Needs sectionInfos built by getCount.
     */
    private SectionIndexView.IndexEntry buildSectionIndexItem(final SectionIndexEntry entry, final SectionIndexEntry nextEntry) {
        SectionIndexView.IndexEntry indexEntry = new SectionIndexView.IndexEntry();
        int offset = 0;
        // Data source sections sit one adapter section later when the pseudo section exists.
        if (tableHeaderView != null) {
            offset = 1;
        }
        int position = adapter.getFlatPositionForRow(entry.position + offset, entry.count);
        int endPosition;
        if (nextEntry != null) {
            endPosition = adapter.getFlatPositionForRow(nextEntry.position + offset, nextEntry.count);
        } else {
            endPosition = adapter.getCount();
        }
        indexEntry.title = entry.title;
        indexEntry.position = position;
        indexEntry.count =  Math.max(endPosition - position, 0);
        indexEntry.isChapter = entry.hasHeader;
        return indexEntry;
    }

    /**
     * Also clears headerHiding, so onScroll may start a new hide animation.
     */
    private void cancelHeaderAnimation() {
        if (headerAnimator != null) {
            headerAnimator.cancel();
            headerAnimator = null;
            headerHiding = false;
        }
    }

    /**
     * Removes the pending startDrag runnable, if any, and clears dragStarted, so the next
     * intercept call will not take the gesture.
     */
    protected final void cancelLongPressTimer() {
        if (longPressHandler != null) {
            longPressHandler.removeCallbacksAndMessages(null);
            longPressHandler = null;
            autoScroller = null;
        }
        dragStarted = false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepts any non-null params, since every child here uses the base ViewGroup type.
        return p instanceof ViewGroup.LayoutParams;
    }

    /**
     * Drawn after the children so the bitmap appears above the rows and headers. The list is laid
     * out at 0,0, so list coordinates equal this view's coordinates.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Render the currently dragged bitmap
        if (dragState == DragState.DRAG_IN_PROGRESS) {
            canvas.drawBitmap(dragBitmap, dragBitmapPosition.x, dragBitmapPosition.y, null);
        }
    }

    /** Request the item list to jump to the first item. */
    public final void scrollToTop() {
        listView.setSelection(0);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return listView.canScrollVertically(direction);
    }

    /**
     * Compute the flat position for the item at the given row in the given
     * section.
     */
    public final int getFlatPosition(int section, int row) {
        int position = 0;
        if (dataSource != null) {
            position = adapter.getFlatPositionForRow(section, row);
        }
        return position;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new ViewGroup.LayoutParams(p);
    }

    public TableDataSource getDataSource() {
        return dataSource;
    }

    public DragAndDropDelegate getDragAndDropDelegate() {
        return dragAndDropDelegate;
    }

    public View getEmptyView() {
        return listView.getEmptyView();
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        return listView.getLastVisiblePosition();
    }

    /**
     * Return the stored values, because this view's real padding is zero.
     */
    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public int getScrollBarStyle() {
        return listView.getScrollBarStyle();
    }

    /**
     * Captures the first visible position and its child's top, which is negative when the child is
     * partly scrolled off; setScrollPosition restores the same view at the same offset.
     */
    public ScrollPosition getScrollPosition() {
        ScrollPosition pos = new ScrollPosition();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int topOffset = view != null ? view.getTop() : 0;
        pos.firstVisiblePosition = firstVisiblePosition;
        pos.topOffset = topOffset;
        return pos;
    }

    public int getTableHeaderDeltaY() {
        return tableHeaderDeltaY;
    }

    /** Get the header view. */
    public View getTableHeaderView() {
        return tableHeaderView;
    }

    /**
     * Returns the bottom of the row at the flat position when visible, 0 when it is above the list
     * and the list's bottom when it is below. onScroll compares this with the sticky header's
     * bottom.
     */
    private int getRowBottom(int flatPosition, int firstVisiblePosition, int visibleItemCount) {
        int itemIndex = flatPosition - firstVisiblePosition;
        if (itemIndex < 0) {
            // Item is above the list's top edge.
            return 0;
        } else if (itemIndex >= visibleItemCount) {
            // Item is below the list's bottom edge.
            return listView.getBottom();
        }
        View view = listView.getChildAt(itemIndex);
        return view.getBottom();
    }

    /**
     * Returns null for positions that are not currently on screen.
     */
    private View getViewForPosition(int position) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();
        int index = position - firstVisiblePosition;
        return (index >= 0 && index < count) ? listView.getChildAt(index) : null;
    }

    /**
     * The sticky header comes first when visible, then every list child, including the invisible
     * original of the sticky header.
     */
    public List<View> getVisibleTableViewCells() {
        int childCount = listView.getChildCount();
        List<View> list = new ArrayList<View>(childCount);
        if (stickyHeaderView != null && stickyHeaderView.getVisibility() == View.VISIBLE) {
            list.add(stickyHeaderView);
        }
        for (int i = 0; i < childCount; i++) {
            list.add(listView.getChildAt(i));
        }
        return list;
    }

    /**
     * The sticky view is only set to GONE and stays a child until showStickyHeader replaces it;
     * the original header row is made visible again.
     */
    private void hideStickyHeader() {
        if (stickyHeaderView != null) {
            stickyHeaderView.setVisibility(View.GONE);
        }
        View view = getViewForPosition(stickyHeaderPosition);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        stickyHeaderPosition = -1;
        stickyHeaderLastPosition = -1;
        stickyHeaderOffset = 0;
    }

    /**
     * Called from onMeasure and right after a new sticky header is added, so it has a size before
     * the layout that positions it.
     */
    private void measureStickyHeader() {
        if (stickyHeaderView != null) {
            // The sticky header takes the list's width without padding and any
            // height it wants.
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childWidth = Math.max(
                    listView.getMeasuredWidth() - listView.getPaddingLeft() - listView.getPaddingRight(), 0);
            int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            measureChild(stickyHeaderView, widthSpec, heightSpec);
        }
    }

    /**
     * Asks the data source each time, so the entries' emptiness is checked anew on every call.
     */
    private boolean hasSectionIndex() {
        if (!fastScrollingEnabled) {
            return false;
        }
        List<SectionIndexEntry> entries = dataSource != null ? dataSource.getSectionIndexEntries() : null;
        return entries != null && !entries.isEmpty();
    }

    /**
     * When the bitmap is past an edge, an auto scroll is posted and onDragMoved is skipped;
     * onScrollStateChanged reports such scrolls through onDragScrolled.
     */
    private void continueDrag(MotionEvent ev) {
        updateDragPosition(ev);
        if (!scrollIfDraggingNearEdge()) {
            dragAndDropDelegate.onDragMoved(this, dragHitResult.position, dragHitResult.view, dragHitResult.point);
        }
        invalidate();
    }

    /**
     * Takes the first visible child that contains the point and turns its child index into a flat
     * position by adding the first visible position; on a miss the result is cleared, so isValid
     * returns false.
     */
    private void findDragTarget(PointF point, DragHitResult hitResult) {
        int childCount = listView.getChildCount();
        PointF hitPoint = point;
        int dropPosition = -1;
        View dropView = null;
        View child;
        for (int i = 0; i < childCount; ++i) {
            child = listView.getChildAt(i);
            if (DisplayUtils.isPointInsideView(child, hitPoint.x, hitPoint.y)) {
                dropPosition = i + getFirstVisiblePosition();
                dropView = child;
                break;
            }
        }
        if (dropPosition != -1) {
            hitResult.view = dropView;
            hitResult.position = dropPosition;
            hitResult.point = hitPoint;
        } else {
            hitResult.clear();
        }
    }

    /**
     * Reports the drop at the current hit result; cancelDrag, run later in onTouchEvent, resets
     * the state.
     */
    private void finishDrop(MotionEvent ev) {
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragAndDropDelegate.onDragDropped(this, dragHitResult.position,
                dragHitResult.view, dragHitResult.point);
    }

    /** Starts the long press timer; a drag is started when it expires. */
    protected final void startLongPressTimer() {
        // The handler and auto scroller are created together when no timer is pending; the
        // no-argument Handler posts to the calling thread's Looper.
        if (longPressHandler == null) {
            longPressHandler = new Handler();
            autoScroller = new AutoScroller(listView);
        }
        longPressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    startDrag(lastMotionEvent);
                } finally {
                    // Cleared even if startDrag throws, so the next press creates a new handler.
                    longPressHandler = null;
                }
            }
        }, LONG_PRESS_TIMEOUT);
    }

    /**
     * Does nothing without a data source. smoothScrollBy(0, 0) stops a running fling before the
     * adapter drops its cached counts; resetPending makes the next onScroll hide the sticky
     * header, and the index is rebuilt.
     */
    public void notifyDataChanged() {
        if (dataSource == null) {
            return;
        }
        listView.smoothScrollBy(0, 0); // interrupt accelerated fling scroll
        resetPending = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateSectionIndex();
        if (isFocused() || listView.isFocused()) {
            requestInitialFocus();
        }
    }

    /**
     * The list is laid out at 0,0 at its measured size, with its padding applied inside it. The
     * table header sits at paddingTop + tableHeaderDeltaY: with paddingTop 0, a height of 100 and
     * a delta of -40 it spans -40 to 60, so stickyHeaderTop is 60. A stickyHeaderOffset of -20
     * then places the sticky header at 40.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = paddingTop;
        int left = paddingLeft;
        int bottom;
        int width = listView.getMeasuredWidth();
        int height = listView.getMeasuredHeight();
        listView.layout(0, 0, width, height);
        if (tableHeaderView != null) {
            // The placeholder row in the pseudo section takes its height from this value.
            tableHeaderHeight = tableHeaderView.getMeasuredHeight();
            top += tableHeaderDeltaY;
            bottom = top + tableHeaderHeight;
            tableHeaderView.layout(0, top, width, bottom);
            top += tableHeaderHeight;
            stickyHeaderTop = top;
        } else {
            tableHeaderHeight = 0;
            stickyHeaderTop = paddingTop;
        }
        if (stickyHeaderView != null) {
            stickyHeaderHeight = stickyHeaderView.getMeasuredHeight();
            top = stickyHeaderTop + stickyHeaderOffset;
            bottom = top + stickyHeaderHeight;
            stickyHeaderView.layout(left, top, width - paddingRight, bottom);
        }
        // Section index view is placed right of the list, between its custom insets.
        int indexWidth = sectionIndexView.getMeasuredWidth();
        top = paddingTop + tableHeaderHeight + sectionIndexInsetTop;
        bottom = height - paddingBottom - sectionIndexInsetBottom;
        // The index starts at the list's right edge, x = width, and spans vertically between the
        // insets below the table header.
        sectionIndexView.layout(width, top, width + indexWidth, bottom);
    }

    /**
     * The list is measured with the parent's specs and sets the size. The table header gets
     * exactly that width and at most that height, and the index gets at most both; the list's
     * measured state is passed on to resolveSizeAndState.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Our ListView and headers fill out fill width for every MeasureSpec mode (it's an item container)
        measureChild(listView, widthMeasureSpec, heightMeasureSpec);

        int state = View.combineMeasuredStates(0, listView.getMeasuredState());
        int childHeight = 0;
        int childWidth = 0;

        // As we're supporting vertical scrolling only, the height is determined
        // by the child.
        childHeight = Math.max(childHeight, listView.getMeasuredHeight());
        childHeight = Math.max(childHeight, getSuggestedMinimumHeight());

        // The width is determined by the list and the minimum size.
        childWidth = Math.max(childWidth, listView.getMeasuredWidth());
        childWidth = Math.max(childWidth, getSuggestedMinimumWidth());

        if (tableHeaderView != null) {
            int headerHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
            int headerWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            measureChild(tableHeaderView, headerWidthSpec, headerHeightSpec);
        }

        measureStickyHeader();

        int sizeX = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST);
        int sizeY = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
        measureChild(sectionIndexView, sizeX, sizeY);

        // Measure our minimum dimensions
        setMeasuredDimension(resolveSizeAndState(childWidth, widthMeasureSpec, state),
                resolveSizeAndState(childHeight, heightMeasureSpec, state << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Lets the data source reset a view before the ListView reuses it.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        if (dataSource != null) {
            dataSource.prepareViewForReuse(view);
        }
    }

    /**
     * Raw screen coordinates minus the list's screen location minus the touch offset give the
     * bitmap position. Raw (300, 900), the list at (0, 200) and offsets (150, 40) give (150, 660).
     */
    private void updateDragPosition(MotionEvent ev) {
        dragPoint.x = ev.getRawX();
        dragPoint.y = ev.getRawY();
        // The list-relative values necessary to render the bitmap at the correct position
        dragBitmapPosition.x = dragPoint.x - listScreenLocation[0] - dragOffsetX;
        dragBitmapPosition.y = dragPoint.y - listScreenLocation[1] - dragOffsetY;
        // Update the current drag state
        findDragTarget(dragPoint, dragHitResult);
    }

    /**
     * The saved parcel belongs to the list, so the ViewGroup receives an empty state and the list
     * the whole parcel.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
        listView.onRestoreInstanceState(state);
    }

    /**
     * Throws IllegalStateException when the ViewGroup produces a non-empty state, because only the
     * list's state is returned.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (superState != BaseSavedState.EMPTY_STATE) {
            throw new IllegalStateException("Handling non empty state of parent class is not implemented");
        }
        return listView.onSaveInstanceState();
    }

    /**
     * Runs on every scroll: keeps row links current, handles a pending reset, tracks direction,
     * moves or animates the table header, picks the section under the sticky line, and pushes the
     * sticky header up as the section's last row scrolls past it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        int childCount = listView.getChildCount();
        // Keep the row links up to date while scrolling so that a drag in progress
        // never works with detached rows.
        if (dragAndDropEnabled && dragAndDropDelegate != null && listView != null ) {
            listView.updateRowLinks();
        }
        if (resetPending) {
            resetPending = false;
            hideStickyHeader();
        }
        // With no rows there is no section, so the sticky header is removed.
        if (adapter == null || childCount == 0) {
            currentSection = -1;
            hideStickyHeader();
            return;
        }
        // Determine scroll direction and handle fly-away header
        int top = listView.getChildAt(0).getTop();
        if (lastFirstVisiblePosition == -1) {
            scrollDirection = SCROLL_Y_NONE;
            lastFirstVisiblePosition = firstVisibleItem;
            lastFirstTop = top;
        } else if (lastFirstVisiblePosition != firstVisibleItem) {
            // Item at the top of the list has changed
            scrollDirection = (lastFirstVisiblePosition < firstVisibleItem) ? SCROLL_Y_DOWN : SCROLL_Y_UP;
            lastFirstVisiblePosition = firstVisibleItem;
            lastFirstTop = (scrollDirection == SCROLL_Y_UP) ?
                    DRAG_HEADER_DELTA_DISABLED : -DRAG_HEADER_DELTA_DISABLED;
        } else if (top != lastFirstTop) {
            // Item at the top of the list hasn't changed but it has moved
            scrollDirection = (lastFirstTop >= top) ? SCROLL_Y_DOWN : SCROLL_Y_UP;
            lastFirstTop = top;
        }
        if (tableHeaderView != null) {
            // At the top of the list the header follows the first child's top directly. A child
            // top of -30 gives a delta of -30, moving the header up by 30 px; a running animation
            // is cancelled first so it cannot fight this.
            if (firstVisibleItem == 0 && tableHeaderDeltaY != 0) {
                cancelHeaderAnimation();
                tableHeaderDeltaY = top;
                scheduleLayout();
            } else if (scrollDirection == SCROLL_Y_DOWN && tableHeaderDeltaY != -tableHeaderHeight &&
                    (headerAnimator == null || !headerHiding)) {
                animateHeader(true);
            }
        }
        // Find the item that overlaps the top of the screen to determine the
        // section. Note: we deliberately do not special case the header view.
        int position = firstVisibleItem;
        int i;
        for (i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            top = child.getTop();
            int bottom = top + child.getHeight();
            if (i == 0 && stickyHeaderTop < top) {
                break;
            } else if (stickyHeaderTop >= top && stickyHeaderTop < bottom) {
                break;
            }
            position += 1;
        }
        // No child crosses the sticky line, so no section is current.
        if (i >= childCount) {
            hideStickyHeader();
            return;
        }
        int section = adapter.getSectionForPosition(position);
        currentSection = section;
        sectionIndexView.setCurrentPosition(position);
        if (!adapter.hasHeaderForSectionInternal(section)) {
            // There doesn't seem to be a section header at the top of the list
            hideStickyHeader();
            return;
        } else {
            int sectionFlatPosition = adapter.getSectionOffset(section);
            // A new sticky view is built only when the section changes, not on every scroll.
            if (sectionFlatPosition != stickyHeaderPosition) {
                showStickyHeader(sectionFlatPosition, section);
            }
        }
        // There's a section header at the top of the list. Now we
        // need to determine if the last item needing sticking around
        // is currently in view.
        top = getRowBottom(stickyHeaderLastPosition, firstVisibleItem, visibleItemCount);
        int bottom = stickyHeaderTop + stickyHeaderHeight;
        int offset = 0;
        if (top < bottom) {
            offset = top - bottom;
        }
        if (stickyHeaderOffset != offset) {
            stickyHeaderOffset = offset;
            scheduleLayout();
        }
    }

    /**
     * Does nothing when the index is disabled or has no entries.
     */
    private void showSectionIndex(boolean animated) {
        if (hasSectionIndex()) {
            sectionIndexView.setVisibilityAnimated(View.VISIBLE, animated);
        }
    }

    /**
     * Package visible; hides the index at once or after SECTION_INDEX_FADE_DELAY.
     */
    void fadeOutSectionIndex(boolean animated, boolean delayed) {
        sectionIndexView.setVisibilityDelayed(View.GONE, animated,
                delayed ? SECTION_INDEX_FADE_DELAY : 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The index fades two seconds after scrolling stops.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            fadeOutSectionIndex(true /* animated */, true /* delayed */);
        }
        // An upward fling brings the hidden table header back.
        if (tableHeaderView != null && scrollDirection == SCROLL_Y_UP && scrollState == SCROLL_STATE_FLING) {
            if (tableHeaderDeltaY != 0) {
                animateHeader(false);
            }
        }

        // Any scroll state change cancels a pending long press. During a drag it also retries edge
        // scrolling and refreshes the hit target, because the rows under the finger have moved.
        if (dragAndDropEnabled && dragAndDropDelegate != null) {
            // Cancel any pending long press while the list is scrolling
            cancelLongPressTimer();
            // Continuously scrolls if the drag is near the top or bottom of the list view
            if (dragState == DragState.DRAG_IN_PROGRESS) {
                if (scrollIfDraggingNearEdge()) {
                    updateDragPosition(lastMotionEvent); // The listview has scrolled, so the touch target is likely different - correct that
                    dragAndDropDelegate.onDragScrolled(this, dragHitResult.position, dragHitResult.view, dragHitResult.point);
                }
            }
        }

        // Reset the scrolling state once the list is idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrollDirection = SCROLL_Y_NONE;
            lastFirstVisiblePosition = -1;
            lastFirstTop = -1;
        }

    }

    /**
     * Only acts when DeviceType reports a TV. Posted so it runs after the new content is laid out;
     * it selects the first child that accepts focus and otherwise falls back to the list, then
     * this view.
     */
    private void requestInitialFocus() {
        if (!DeviceType.getInstance().isTv()) {
            return;
        }
        // Give focus to the first list item which can accept it, after the
        // adapter's content has been laid out.
        this.post(new Runnable() {
            @Override
            public void run() {
                if (listView.getChildCount() == 0) {
                    return;
                }
                // Request focus for the first focusable element in the list view
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    if (child.requestFocus(View.FOCUS_RIGHT)) {
                        listView.setSelection(i);
                        return;
                    }
                }
                // No item took focus; fall back to the list view or this view.
                if (!listView.requestFocus()) {
                    requestFocus();
                }
            }
        });
    }

    /**
     * Reports this class name so accessibility services see one table rather than the inner list.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TableView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TableView.class.getName());
    }

    /**
     * Several scroll callbacks in one frame lead to a single posted requestLayout.
     */
    private void scheduleLayout() {
        if (!layoutPending) {
            layoutPending = true;
            post(requestLayoutRunnable);
        }
    }

    /** Stops a smooth scroll. */
    public void stopSmoothScroll() {
        listView.smoothScrollBy(0, 0);
    }

    /** Scroll the list directly to an item and offset. */
    public void scrollToRowOffset(int position, int offset) {
        scrollToRowOffsetAnimated(position, offset, 0);
    }

    /** Scroll to an item and offset with animation. */
    public void scrollToRowOffsetAnimated(int position, int offset, int duration) {
        // A duration of zero or less jumps immediately; otherwise the list scrolls smoothly over
        // that many milliseconds.
        if (duration > 0) {
            listView.smoothScrollToPositionFromTop(position, offset, duration);
        } else {
            listView.setSelectionFromTop(position, offset);
        }
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        // The null check covers calls made before the constructor has created listView.
        if (listView != null) {
            listView.setClipToPadding(clipToPadding);
        }
        this.clipToPadding = clipToPadding;
    }

    /** Set the table view data source. */
    public void setDataSource(TableDataSource dataSource) {
        if (dataSource != null) {
            adapter = new TableAdapter(dataSource);
        } else {
            adapter = null;
        }
        cancelHeaderAnimation();
        hideStickyHeader();
        currentSection = -1;
        tableHeaderDeltaY = 0;
        this.dataSource = dataSource;
        listView.setAdapter(adapter);
        updateSectionIndex();
        requestLayout();
    }

    /** Set the delegate to be used for drag and drop capabilities. */
    public void setDragAndDropDelegate(DragAndDropDelegate delegate) {
        this.dragAndDropDelegate = delegate;
    }

    /** Enable drag and drop functionality. */
    public void setDragAndDropEnabled(boolean enabled) {
        dragAndDropEnabled = enabled;
    }

    /** Set the view to display when the list is empty. */
    public void setEmptyView(View emptyView) {
        listView.setEmptyView(emptyView);
    }

    /** Set the view to display when the list is empty. */
    public void setEmptyView(int resid) {
        setEmptyView(LayoutInflater.from(getContext()).inflate(resid, listView, false));
    }

    /** Enables or disables the section index. */
    public void setFastScrollingEnabled(boolean enabled) {
        // Rebuilds or clears the index only when the value actually changes.
        if (fastScrollingEnabled != enabled) {
            fastScrollingEnabled = enabled;
            updateSectionIndex();
        }
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        listView.setHorizontalScrollBarEnabled(enabled);
    }

    /** Set the context menu listener */
    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        listView.setOnCreateContextMenuListener(l);
    }

    /**
     * Stores the values and applies them to the list, leaving this view's own padding zero; the
     * null check covers calls made before listView exists.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        if (listView != null) {
            // Apply the values to the wrapped list view
            listView.setPadding(left, top, right, bottom);
        }
        // The padding is applied to the list view only, not to this view.
        super.setPadding(0, 0, 0, 0);
        requestLayout();
    }

    @Override
    public void setScrollBarStyle(int style) {
        listView.setScrollBarStyle(style);
    }

    /** Scroll the list to the given position. */
    public void setScrollPosition(ScrollPosition position) {
        // A null position is ignored.
        if (position != null) {
            scrollToRowOffset(position.firstVisiblePosition, position.topOffset);
        }
    }

    // Property setter used by the table header animation.
    public void setTableHeaderDeltaY(int deltaY) {
        // Setting the same value does nothing; any change requests a layout, which moves the table
        // header and the sticky header.
        if (tableHeaderDeltaY != deltaY) {
            tableHeaderDeltaY = deltaY;
            requestLayout();
        }
    }

    /** Set the header view. */
    public void setTableHeaderView(View tableHeaderView) {
        if (this.tableHeaderView != tableHeaderView) {
            if (this.tableHeaderView != null) {
                removeView(this.tableHeaderView);
            }
            this.tableHeaderView = tableHeaderView;
            if (tableHeaderView != null) {
                addView(tableHeaderView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                bringChildToFront(this.tableHeaderView);
            }

            // Recreate the adapter so that it accounts for the header row
            final TableDataSource dataSource = getDataSource();
            if (dataSource != null) {
                setDataSource(null);
                setDataSource(dataSource);
                notifyDataChanged();
            }
        }
    }

    /** Set the table header view. */
    public void setTableHeaderView(int resid) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        setTableHeaderView(inflater.inflate(resid, this, false));
    }

    /**
     * Restores the previous original header, records the new range and hides the new original in
     * the list. A header at flat 4 whose section count is 3 gives a last position of 6. A fresh
     * header view is built with no convertView, added above the list and measured, then the table
     * header and index are raised above it.
     */
    private void showStickyHeader(int flatPosition, int section) {
        // The user has changed sections and we need to show a sticky
        // header at the top of the list.
        if (stickyHeaderPosition != -1) {
            // Restore visibility of the prior sticky header's section
            View view = getViewForPosition(stickyHeaderPosition);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        stickyHeaderPosition = flatPosition;
        stickyHeaderLastPosition = flatPosition + adapter.getSectionItemCount(section) - 1;
        // Since we're donating the view as the sticky header we must hide it in the list
        // at its original position.
        View view = getViewForPosition(stickyHeaderPosition);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
        if (stickyHeaderView != null) {
            removeView(stickyHeaderView);
            stickyHeaderView = null;
        }
        // Retrieve our sticky header
        stickyHeaderView = adapter.getSectionHeaderViewInternal(section, null, listView);
        if (stickyHeaderView != null) {
            stickyHeaderView.setVisibility(View.VISIBLE);
            addView(stickyHeaderView);
            measureStickyHeader();
            // Keep the table header and the section index above the sticky header.
            if (tableHeaderView != null) {
                bringChildToFront(tableHeaderView);
            }
            bringChildToFront(sectionIndexView);
        }
    }

    /**
     * Runs from the long press timer using the last event. dragStarted is set first so the next
     * intercept takes the gesture. The drag begins only on a valid hit that the delegate accepts
     * and gives a bitmap for.
     */
    private void startDrag(MotionEvent event) {
        dragStarted = true;
        dragPoint = new PointF();
        dragHitResult = new DragHitResult();
        dragBitmapPosition = new PointF();
        updateDragPosition(event);
        findDragTarget(dragPoint, dragHitResult);
        if (dragHitResult.isValid() &&
                dragAndDropDelegate.canStartDrag(this, dragHitResult.position, dragHitResult.view, dragHitResult.point)) {
            // Construct the drag bitmap and prepare for drag movements
            dragBitmap = dragAndDropDelegate.createDragBitmap(this, dragHitResult.position, dragHitResult.view, dragHitResult.point);
            if (dragBitmap != null) {
                dragState = DragState.DRAG_IN_PROGRESS;
                dragBitmapHeight = dragBitmap.getHeight();

                // Center the bitmap over the touch point
                dragOffsetX = dragBitmap.getWidth() / 2;
                dragOffsetY = dragBitmapHeight / 2;
                dragBitmapPosition.x = dragPoint.x - listScreenLocation[0] - dragOffsetX;
                dragBitmapPosition.y = dragPoint.y - listScreenLocation[1] - dragOffsetY;

                invalidate(); // Repaint to render the bitmap
            } else {
                // The drag was supposed to start, but no drag bitmap was created
                dragAndDropDelegate.onDragCancelled(this, dragHitResult.point);
                cancelDrag();
            }
        } else {
            cancelDrag(); // Calling cancel and resetting the drag state
        }
    }

    /**
     * Scroll speed grows with how far the bitmap is past an edge, in units of half its height.
     * With dragOffsetY 40, a speed of 75 and the bitmap top 20 px above the list top, 20 / 40 * 75
     * = 37.5 truncates to 37, scrolling up by 37 px. It returns false when the list cannot scroll
     * that way.
     */
    private boolean scrollIfDraggingNearEdge() {
        float dragTop = dragBitmapPosition.y;
        float dragBottom = dragTop + dragBitmapHeight;
        int top = listView.getTop();
        int bottom = listView.getBottom();
        // The further away the drag is from the edge, the faster the scroll will be
        if (dragTop < top) {
            if (listView.canScrollVertically(-1)) { // Only scroll if there is somewhere to scroll to
                int scrollDistance = (int) (((top - dragTop) / dragOffsetY) * autoScrollSpeed);
                autoScroller.setScrollAmount(-scrollDistance);
                listView.post(autoScroller);
                return true;
            }
        } else if (dragBottom > bottom) {
            if (listView.canScrollVertically(1)) { // Only scroll if there is somewhere to scroll to
                int scrollDistance = (int) (((dragBottom - bottom) / dragOffsetY) * autoScrollSpeed);
                autoScroller.setScrollAmount(scrollDistance);
                listView.post(autoScroller);
                return true;
            }
        }
        return false;
    }

    /**
     * Always cancels the timer; the rest runs only when a drag state is set. The bitmap is
     * recycled here, so the delegate must not keep using it after a drag ends.
     */
    private void cancelDrag() {
        cancelLongPressTimer();
        if (dragState != DragState.DRAG_NONE) {
            dragState = DragState.DRAG_NONE;
            if (dragBitmap != null) {
                dragBitmap.recycle();
                dragBitmap = null;
            }
            if (dragHitResult != null) {
                dragHitResult.clear();
                dragHitResult = null;
            }
            dragPoint = null;
            dragBitmapPosition = null;
            invalidate();
        }
    }

    @Override
    public boolean isHorizontalScrollBarEnabled() {
        return listView.isHorizontalScrollBarEnabled();
    }

    @Override
    public boolean isVerticalScrollBarEnabled() {
        return listView.isVerticalScrollBarEnabled();
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        listView.setVerticalScrollBarEnabled(enabled);
    }

    /**
     * Returning false lets children show their pressed state without the delay used by scrolling
     * containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public boolean showContextMenu() {
        return listView.showContextMenu();
    }

    /**
     * Rebuilds the index from the data source when it is enabled; otherwise hides it at once and
     * clears its entries, so turning it back on never shows old entries.
     */
    private void updateSectionIndex() {
        if (hasSectionIndex()) {
            List<SectionIndexEntry> chapterEntries = null;
            if (dataSource != null) {
                chapterEntries = dataSource.getSectionIndexEntries();
            }
            buildSectionIndex(chapterEntries);
        } else {
            fadeOutSectionIndex(false /* animated */, false /* delayed */);
            // Clear the section index so that we don't display a stale index when it's reenabled
            sectionIndexView.setIndexEntries(null);
        }
    }

}
