package com.altarel.IMP.activity.photocollageeditor;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.media4.CompletionCallback;

/**
 * A view for displaying and interactively editing a 9-cell collage.
 */
public final class PhotoCollageView extends ViewGroup implements View.OnDragListener, CompletionCallback, PhotoCollageCellView.SmartCropListener {

    /**
     * The data source interface for the collage.
     */
    public interface DataSource {

        /**
         * Returns the number of cells for the specified collage layout.
         *
         * @param collageView the view to get the cell count from
         * @return the number of cells (0 if the collage should be empty)
         */
        int getCellCount2(@NonNull PhotoCollageView collageView);

        /**
         * Returns the cell data for the cell at the specified index.
         *
         * @param collageView the view for which to return the cell data
         * @param index the cell index
         * @return the cell data
         */
        PhotoCollageCell createCellData(@NonNull PhotoCollageView collageView, int index);

        /**
         * Returns the collage's spacing.
         *
         * @param collageView the view for which to return the spacing
         * @return the spacing for the collage
         */
        float getSpacing(@NonNull PhotoCollageView collageView);

        /**
         * Returns the corner radius for image corners.
         *
         * @param collageView the view for which to return the corner radius
         * @return the corner radius for image corners
         */
        float getCornerRadius(@NonNull PhotoCollageView collageView);

        /**
         * Returns the border for the collage
         *
         * @param collageView the view for which to return a border
         * @return the border
         */
        @NonNull PhotoCollageBorder getBorder(@NonNull PhotoCollageView collageView);

        /**
         * Returns a list of overlays.
         *
         * @param collageView the view for which to return overlays.
         * @return a list of overlays (or null if none)
         */
        List<PhotoCollageOverlay> getOverlays(@NonNull PhotoCollageView collageView);

    }

    /**
     * The delegate interface for the collage.
     */
    public interface Delegate {

        /**
         * Invoked when drag-and-drop has started for a cell.
         *
         * @param collageView the collage view
         */
        void onDragStarted(@NonNull PhotoCollageView collageView);

        /**
         * Invoked when a cell has been dropped over another cell.
         *
         * @param collageView the collage view
         * @param index the index of the cell that was dragged
         * @param hoverIndex the index of the cell that the dragged cell was dropped over
         * @return true if a drop was performed
         */
        boolean onCellDropped(@NonNull PhotoCollageView collageView, int index, int hoverIndex);

        /**
         * Invoked when a drop was performed from another drop target.
         *
         * @param collageView the collage view
         * @param dropIndex the index of the cell that the drop occurred in
         * @param data the source drag event, which contains the source clip data
         * @param dragSource the source drag view
         * @return true if the drop was accepted
         */
        boolean onExternalDrop(@NonNull PhotoCollageView collageView, int dropIndex, DragEvent data, View dragSource);

        /**
         * Returns a list of views that support external drag events (other than the collage).
         *
         * @param collageView the collage view
         * @return the views that support external drag events
         */
        List<View> getDragTargets(@NonNull PhotoCollageView collageView);

        /**
         * Invoked when the drag of a cell has ended.
         *
         * @param collageView the collage view
         * @param index the cell index
         * @param result the drag event's result
         */
        void onCellEditModeChanged(@NonNull PhotoCollageView collageView, int index, boolean result);

        /**
         * Invoked when a cell has been zoomed.
         *
         * @param collageView the collage view
         * @param index the cell index
         * @param zoomFactor the cell's zoom factor
         */
        void onCellZoomed(@NonNull PhotoCollageView collageView, int index, float zoomFactor);

        /**
         * Invoked when a cell has been panned.
         *
         * @param collageView the collage view
         * @param index the cell index
         * @param pivotX the cell's pivot x-coordinate
         * @param pivotY the cell's pivot y-coordinate
         */
        void onCellPanned(@NonNull PhotoCollageView collageView, int index, float pivotX, float pivotY);

        /**
         * Invoked when an interaction has started. Interactions are bounded by onInteractionStarted/onInteractionEnded pairs.
         */
        void onInteractionStarted();

        /**
         * Invoked when an interaction has ended. Interactions are bounded by onInteractionStarted/onInteractionEnded pairs.
         */
        void onInteractionEnded();

    }

    /**
     * The view's data source.
     */
    private DataSource dataSource;

    /**
     * Delegate for editing.
     */
    private Delegate delegate;

    /**
     * The view's layout.
     */
    private PhotoCollageLayout layout;

    /**
     * The cells' views.
     */
    private PhotoCollageCellView[] cellViews;

    /**
     * The border view, drawn below the cells.
     */
    private BorderPreviewView borderView;

    /**
     * The overlay layout.
     */
    private OverlayList overlayLayout;

    /**
     * The overlay container.
     */
    private PhotoCollageOverlayEditorView overlayContainer;

    /**
     * The index of the cell being dragged.
     */
    private int dragIndex = -1;

    /**
     * The index of the cell that the drag started from.
     */
    private int dragOriginIndex = -1;

    /**
     * The index in the collage that the dragged cell is currently hovering over.
     */
    private int hoverIndex = -1;

    /**
     * The list of views that support external drops.
     */
    private ArrayList<View> dropTargets;

    /**
     * The number of crop interactions in progress.
     */
    private int activeInteractions = 0;

    // Edit photo mode
    private boolean inEditPhotoMode = false;

    /** Initializes a new view with the specified context. */
    public PhotoCollageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Initializes a new view with the specified context and style. */
    public PhotoCollageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderView = new BorderPreviewView(context);
        // Children are added border first, then cells, then overlays, which draws the border below
        // the cells and the overlays above them.
        addView(borderView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A fixed pool of nine cell views is created once. reload shows the first numCells of them
        // and hides the rest, so the data source must report at most nine cells.
        cellViews = new PhotoCollageCellView[9];
        for (int i = 0; i < cellViews.length; ++i) {
            PhotoCollageCellView cellView = new PhotoCollageCellView(context);
            cellView.setBackgroundColor(Color.TRANSPARENT);
            cellView.setOnDragListener(this);
            // Cells stay hidden until reload assigns them data.
            cellView.setVisibility(GONE);
            cellView.setSmartCropListener(this);

            addView(cellView);

            cellView.setShowEditButton(false);
            cellViews[i] = cellView;
        }
        overlayContainer = new PhotoCollageOverlayEditorView(context, null);
        addView(overlayContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any plain LayoutParams is accepted; this view defines no LayoutParams of its own.
        return p instanceof ViewGroup.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // The view does not scroll, so its children show the pressed state immediately instead of
        // after a delay.
        return false;
    }

    /**
     * Returns the collage's data source.
     *
     * @return the collage's data source
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Returns the collage's delegate.
     *
     * @return the collage's delegate
     */
    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Returns the number of cells in the collage.
     *
     * @return the number of cells in the collage
     */
    public int getCellCount() {
        // This always returns the size of the view pool (nine), not the number of cells reported
        // by the data source.
        return cellViews.length;
    }

    /**
     * Returns the corresponding cell view for the specified cell index.
     *
     * @param index the cell index
     *
     * @return the corresponding cell view
     */
    public PhotoCollageCellView getCellView(int index) {
        // This returns null until reload has built a layout, even though the views exist. The
        // index must be 0 to 8.
        return layout != null ? cellViews[index] : null;
    }

    /**
     * Returns the specified cell's index in the collage.
     *
     * @param cellView the cell view
     *
     * @return the cell's index in the collage
     */
    public int cellIndex(PhotoCollageCellView cellView) {
        // The tag is the cell's index as assigned in reload.
        return layout != null ? (Integer) cellView.getTag() : -1;
    }

    /**
     * Zooms the specified cell back to fit if it is zoomed.
     *
     * @param cellIndex the cell index
     *
     * @return true if the cell was zoomed and has been reset
     */
    public boolean resetZoom(int cellIndex) {
        PhotoCollageCellView cellView = getCellView(cellIndex);
        // A tolerance of 0.001 treats a factor within float error of 1 as already fitted.
        if ((cellView != null) && (Math.abs(cellView.getZoomFactor() - 1f) > 0.001)) {
            cellView.zoomToFit(true);
            PhotoCollageCell cellData = layout.getCell(cellIndex);
            PhotoCollageCell currentCell = cellView.getCell();
            // The chained assignment stores the view's resulting scale in the layout cell and also
            // reports it.
            float zoomFactor = cellData.scale = currentCell.scale;
            cellData.pivotX = currentCell.pivotX;
            cellData.pivotY = currentCell.pivotY;
            if (delegate != null) {
                delegate.onCellZoomed(this, cellIndex, zoomFactor);
                delegate.onCellPanned(this, cellIndex, cellData.pivotX, cellData.pivotY);
            }
            return true;
        }
        return false;
    }

    /**
     * Initiates a drag operation for the specified cell.
     * <p>
     * This does not require pressing and holding on the cell to initiate the drag operation.
     *
     * @param cellIndex the cell index
     * @param downEvent the touch event used to offset the drag shadow (may be null)
     */
    public void startCellDrag(int cellIndex, MotionEvent downEvent) {
        if (delegate == null) {
            return;
        }
        delegate.onDragStarted(this);
        List<View> dropTargetsList = delegate.getDragTargets(this);
        // A copy is taken so that unregistering at drag end touches exactly the views registered
        // here. A null list from the delegate means no external targets.
        dropTargets = dropTargetsList != null ? new ArrayList<View>(dropTargetsList) : new ArrayList<View>(0);
        for (View dropTarget : dropTargets) {
            dropTarget.setOnDragListener(this);
        }

        PhotoCollageCellView cellView = getCellView(cellIndex);
        int rawDx = 0;
        int rawDy = 0;
        if (downEvent != null) {
            int[] pos = new int[2];
            cellView.getLocationOnScreen(pos);
            // This is the offset from the cell's center to the touch point, in screen pixels. For
            // example, a 300x300 cell at (100, 200) has its center at (250, 350), and a touch at
            // (260, 330) gives dx 10 and dy -20.
            int cellX = pos[0] + cellView.getWidth() / 2;
            int cellY = pos[1] + cellView.getHeight() / 2;
            int eventX = (int)downEvent.getRawX();
            int eventY = (int)downEvent.getRawY();
            rawDx = eventX - cellX;
            rawDy = eventY - cellY;
        }
        // The clip carries no payload; the dragged cell is tracked through dragIndex instead.
        ClipData dragData = ClipData.newPlainText("", "");
        CollageDragShadowBuilder dragShadow = new CollageDragShadowBuilder(this, layout, cellIndex, rawDx, rawDy);
        // The indexes must be set before startDrag, because startDrag begins dispatching drag
        // events to this listener.
        dragIndex = cellIndex;
        dragOriginIndex = cellIndex;
        // The source cell is drawn empty while its shadow follows the finger.
        cellView.setDrawMode(PhotoCollageCellView.DrawMode.EMPTY);
        startDrag(dragData, dragShadow, null, 0);
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Pans a cell.
     *
     * @param cellIndex the cell index
     * @param dx the amount to pan horizontally
     * @param dy the amount to pan vertically
     *
     * @return false if there is no such cell, otherwise the cell view's pan result
     */
    public boolean panCell(int cellIndex, float dx, float dy) {
        PhotoCollageCellView cellView = getCellView(cellIndex);
        boolean result = false;
        if (cellView != null) {
            // Panning is relative; dx and dy are added to the current pan position.
            result = cellView.setPan(cellView.getPanPositionX() + dx, cellView.getPanPositionY() + dy);
            PhotoCollageCell cellData = layout.getCell(cellIndex);
            PhotoCollageCell currentCell = cellView.getCell();
            float pivotX = cellData.pivotX = currentCell.pivotX;
            float pivotY = cellData.pivotY = currentCell.pivotY;
            if (delegate != null) {
                delegate.onCellPanned(this, cellIndex, pivotX, pivotY);
            }
        }
        return result;
    }

    /**
     * Zooms a cell.
     *
     * @param cellIndex the cell index
     * @param factor the amount to zoom
     * @param pivotX the pivot x-coordinate of the zoom (relative to the cell)
     * @param pivotY the pivot y-coordinate of the zoom (relative to the cell)
     *
     * @return true if the cell exists
     */
    public boolean zoomCell(int cellIndex, float factor, float pivotX, float pivotY) {
        PhotoCollageCellView cellView = getCellView(cellIndex);
        if (cellView != null) {
            // The factor multiplies the current zoom, so a factor of 1.1 on a zoom of 2.0 gives
            // 2.2.
            cellView.setZoomAt(cellView.getZoomFactor() * factor, pivotX, pivotY, false);
            PhotoCollageCell cellData = layout.getCell(cellIndex);
            PhotoCollageCell currentCell = cellView.getCell();
            float zoomFactor = cellData.scale = currentCell.scale;
            pivotX = cellData.pivotX = currentCell.pivotX;
            pivotY = cellData.pivotY = currentCell.pivotY;
            if (delegate != null) {
                delegate.onCellZoomed(this, cellIndex, zoomFactor);
                delegate.onCellPanned(this, cellIndex, pivotX, pivotY);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a fling animation for a cell.
     *
     * @param cellIndex the cell index
     * @param velocityX the fling's initial horizontal velocity
     * @param velocityY the fling's initial vertical velocity
     *
     * @return true if a fling was started
     */
    public boolean flingCell(final int cellIndex, float velocityX, float velocityY) {
        final PhotoCollageCellView cellView = getCellView(cellIndex);
        if (cellView != null) {
            final int maxX = (int)cellView.getMaxPanPositionX();
            final int maxY = (int)cellView.getMaxPanPositionY();
            int currentX = (int)(maxX - cellView.getPanPositionX());
            int currentY = (int)(maxY - cellView.getPanPositionY());
            cancelAnimations();
            scroller = new Scroller(getContext(), null, true);
            // The scroller runs in inverted coordinates, position = max - pan, so it stays within
            // [0, max] and the pan is mapped back on each frame. For example, maxX 200 and pan 50
            // start the scroller at 150. The velocity is halved before it is handed to the
            // scroller.
            scroller.fling(currentX, currentY, (int)(velocityX / 2f), (int)(velocityY / 2f), 0, maxX, 0, maxY);
            animator = ValueAnimator.ofFloat(0f, 1f);
            // The animator serves only as a frame clock for the scroller. The 5000 ms duration
            // caps the fling, and the listener cancels the animator earlier once the scroller
            // finishes.
            animator.setDuration(5000l);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        // This maps the scroller position back to a pan position, undoing the
                        // inversion made when the fling started.
                        float panX = maxX - scroller.getCurrX();
                        float panY = maxY - scroller.getCurrY();
                        cellView.setPan(panX, panY);
                        // The pivot is written back into the layout's cell on every frame, so the
                        // model matches what is shown even if the fling is cancelled midway.
                        PhotoCollageCell cellData = layout.getCell(cellIndex);
                        PhotoCollageCell currentCell = cellView.getCell();
                        float pivotX = cellData.pivotX = currentCell.pivotX;
                        float pivotY = cellData.pivotY = currentCell.pivotY;
                        if (delegate != null) {
                            delegate.onCellPanned(PhotoCollageView.this, cellIndex, pivotX, pivotY);
                        }
                    } else {
                        // Both fields are cleared so that cancelAnimations finds nothing left to
                        // stop.
                        animator.cancel();
                        animator = null;
                        scroller = null;
                    }
                }
            });
            animator.start();
            return true;
        }
        return false;
    }

    /**
     * Resets the view's data (if any) and refreshes its display from the data source.
     */
    public void reload() {

        // Clear the views
        for (int i = 0; i < cellViews.length; ++i) {
            // Every pooled view is cleared first, so views beyond a smaller new cell count do not
            // keep old images or data.
            cellViews[i].setVisibility(GONE);
            cellViews[i].releaseImage();
            cellViews[i].setCornerRadius(0);
            cellViews[i].setCell(null);
        }

        this.layout = null;
        overlayLayout = null;
        borderView.setBorder(null);
        overlayContainer.setLayout(null);

        // Refresh the views
        int numCells = 0;
        if (dataSource != null) {
            numCells = dataSource.getCellCount2(this);
        }
        // With no data source or zero cells the view stays empty, and onMeasure then reports only
        // padding and the minimum size.
        if (numCells == 0) {
            requestLayout();
            return;
        }

        float spacing = dataSource.getSpacing(this);
        // A separate border object is kept in the layout. updateBorder later compares its width
        // against a newly built one.
        PhotoCollageBorder collageBorder = new PhotoCollageBorder(dataSource.getBorder(this));
        float cornerRadius = dataSource.getCornerRadius(this);
        ArrayList<PhotoCollageCell> cellList = new ArrayList<PhotoCollageCell>(numCells);
        for (int i = 0; i < numCells; ++i) {
            cellList.add(dataSource.createCellData(this, i));
        }
        layout = new PhotoCollageLayout(cellList, spacing);
        layout.setBorder(collageBorder);
        // The corner radius is stored as the layout's padding, and onLayout reads it back through
        // getPadding.
        layout.setPadding(cornerRadius);
        borderView.setBorder(collageBorder);
        List<PhotoCollageOverlay> overlays = dataSource.getOverlays(this);
        if (overlays != null) {
            overlayLayout = new OverlayList(overlays);
            overlayContainer.setLayout(overlayLayout);
        }
        for (int i = 0; i < numCells; ++i) {
            PhotoCollageCellView cellView = cellViews[i];
            // The tag holds the cell's index for cellIndex and indexAt.
            cellView.setTag(i);
            cellView.setCell(layout.getCell(i));
            // The radius is in model units and is scaled by the collage width. For example, 0.02
            // at a width of 500 gives about 10 px. The width may still be 0 here, so onLayout sets
            // the radius again.
            cellView.setCornerRadius(CollageDrawUtils.multiplyCeil(cornerRadius, getScaleFactor()));
            cellView.setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
            cellView.setVisibility(VISIBLE);
        }
        requestLayout();
    }

    /**
     * Marks every cell as pending a crop.
     */
    public void resetCells() {
        for (int i = 0; i < cellViews.length; ++i) {
            cellViews[i].markCropPending();
        }
    }

    /**
     * Refreshes the specified cell's view from the data source.
     *
     * @param cellIndex the cell's index
     */
    public void refreshCell(int cellIndex) {
        if (dataSource != null) {
            PhotoCollageCell newCellData = dataSource.createCellData(this, cellIndex);
            // The new data is copied into the existing cell object, which the layout and the view
            // share. A layout must already exist.
            PhotoCollageCell cell = layout.getCell(cellIndex);
            cell.copyFrom(newCellData);
            getCellView(cellIndex).setCell(cell);
        }
    }

    /**
     * Returns the collage's height excluding padding.
     *
     * @return the collage's height excluding padding
     */
    public int getCollageHeight() {
        // The result is clamped at 0 when the padding exceeds the view's size.
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    /**
     * Returns the collage's width excluding padding.
     *
     * @return the collage's width excluding padding
     */
    public int getCollageWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    /**
     * Returns the scale factor between the sizes being displayed and the sizes used by the model.
     *
     * @return the scale factor between the sizes being displayed and the sizes used by the model
     */
    private float getScaleFactor() {
        // Model sizes are fractions of the collage width, so 1.0 in the model equals the width in
        // pixels. Without a layout the factor is 1.
        return layout != null ? getCollageWidth() : 1f;
    }

    /**
     * Returns the cell index corresponding to the specified (absolute) coordinates. The specified cell is expanded
     * by half the border width on its left and top sides.
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     *
     * @return the cell index or -1 if not found
     */
    public int indexAt(int x, int y) {
        if (layout != null) {
            int[] pos = new int[2];
            // The expansion is half the border width, rounded up; a border width of 5 expands by 3
            // px.
            int expandSize = (int)Math.ceil(layout.getBorder().getWidth() / 2f);
            for (int i = 0; i < cellViews.length; ++i) {
                View cellView = cellViews[i];
                if (cellView.getVisibility() != VISIBLE) {
                    continue;
                }
                cellView.getLocationOnScreen(pos);
                // Only the left and top edges move outward, because right and bottom add
                // expandSize back. For example, a cell at x 100 with width 200 and an expansion of
                // 3 spans [97, 300).
                int left = pos[0] - expandSize;
                int top = pos[1] - expandSize;
                int right = left + expandSize + cellView.getWidth();
                int bottom = top + expandSize + cellView.getHeight();
                if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
                    // The first cell in pool order that contains the point wins.
                    return (Integer)cellView.getTag();
                }
            }
        }
        return -1;
    }

    /**
     * Same as indexAt(x, y) but using the coordinates from the specified motion
     * event.
     *
     * @param event the motion event
     *
     * @return the cell index or -1 if not found
     */
    public int indexAtEvent(@NonNull MotionEvent event) {
        return indexAt((int)event.getRawX(), (int)event.getRawY());
    }

    /**
     * Same as indexAt(x, y) except the drag event's coordinates are taken as
     * relative to the specified view.
     *
     * @param event the source drag event, which contains the clip data
     * @param dragSource the view that the event's coordinates are relative to
     *
     * @return the cell index or -1 if not found
     */
    private int indexAtDragEvent(@NonNull DragEvent event, @NonNull View dragSource) {
        int[] pos = new int[2];
        dragSource.getLocationOnScreen(pos);
        // The drag coordinates are relative to dragSource and are converted to screen coordinates
        // to match indexAt.
        int x = pos[0] + (int)event.getX();
        int y = pos[1] + (int)event.getY();
        return indexAt(x, y);
    }

    /**
     * Measure the view and its content to determine the measured width and the measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        int viewState = 0;
        if (layout != null) {

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // An UNSPECIFIED mode falls back to the suggested minimum size.
            int widthSize = (widthMode == MeasureSpec.EXACTLY) || (widthMode == MeasureSpec.AT_MOST) ? Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth()) : getSuggestedMinimumWidth();
            int heightSize = (heightMode == MeasureSpec.EXACTLY) || (heightMode == MeasureSpec.AT_MOST) ? Math.max(MeasureSpec.getSize(heightMeasureSpec), getSuggestedMinimumHeight()) : getSuggestedMinimumHeight();

            // Compute the scaled layout size
            float width = widthSize;
            // The content height is the width times layout.getSpacing(). A width of 600 with a
            // value of 1.5 gives 900.
            float height = width * layout.getSpacing();
            // The scale shrinks the content so it fits the available height. With a height limit
            // of 800 and a content height of 900, the scale is about 0.889, giving 533x800. A zero
            // dimension yields a scale of 0.
            float scale = Math.min(width > 0 ? widthSize / width : 0f, height > 0 ? heightSize / height : 0f);
            contentWidth = (int)(width * scale);
            contentHeight = (int)(height * scale);

            // Measure the border
            measureChild(borderView, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                                     MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            viewState = combineMeasuredStates(viewState, borderView.getMeasuredState());

            // Measure the overlays
            measureChild(overlayContainer, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            viewState = combineMeasuredStates(viewState, overlayContainer.getMeasuredState());

            // Measure the cells
            RectF cellRect = new RectF();
            for (int i = 0; i < cellViews.length; ++i) {
                View cellView = cellViews[i];
                if (cellView.getVisibility() == VISIBLE) {
                    layout.computeCellRect(i, cellRect);
                    // Cell rects are in model units and are scaled by the content width.
                    CollageDrawUtils.scaleRect(cellRect, contentWidth);
                    measureChild(cellView, MeasureSpec.makeMeasureSpec((int)cellRect.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)cellRect.height(), MeasureSpec.EXACTLY));
                    viewState = combineMeasuredStates(viewState, cellView.getMeasuredState());
                }
            }
        }
        // Padding is added outside the content, and the minimum size still applies.
        contentWidth = Math.max(contentWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        contentHeight = Math.max(contentHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        // The height's measured state is shifted, as resolveSizeAndState expects for the height
        // dimension.
        setMeasuredDimension(resolveSizeAndState(contentWidth,
                widthMeasureSpec, viewState),
                resolveSizeAndState(contentHeight, heightMeasureSpec,
                        viewState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Position and size the view and its content.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layout != null) {

            // Layout the border
            int x = getPaddingLeft();
            int y = getPaddingTop();
            x += borderView.getMeasuredWidth();
            y += borderView.getMeasuredHeight();
            borderView.layout(getPaddingLeft(), getPaddingTop(), x, y);

            //  Layout the overlays
            x = getPaddingLeft();
            y = getPaddingTop();
            x += overlayContainer.getMeasuredWidth();
            y += overlayContainer.getMeasuredHeight();
            overlayContainer.layout(getPaddingLeft(), getPaddingTop(), x, y);

            // Layout the children
            float cornerRadius = layout.getPadding();
            // This uses the laid-out width, which matches the content width used in onMeasure once
            // the measured size is granted.
            float scale = getScaleFactor();
            RectF cellRect = new RectF();
            for (int i = 0; i < cellViews.length; ++i) {
                PhotoCollageCellView cellView = cellViews[i];
                if (cellView.getVisibility() == VISIBLE) {
                    int cellWidth = cellView.getMeasuredWidth();
                    int cellHeight = cellView.getMeasuredHeight();
                    layout.computeCellRect(i, cellRect);
                    CollageDrawUtils.scaleRect(cellRect, scale);
                    int cellX = (int)cellRect.left + getPaddingLeft();
                    int cellY = (int)cellRect.top + getPaddingTop();
                    cellView.layout(cellX, cellY, cellX + cellWidth, cellY + cellHeight);
                    // The radius is recomputed on every layout because the collage width may have
                    // changed since reload.
                    cellView.setCornerRadius(CollageDrawUtils.multiplyCeil(cornerRadius, scale));
                }
            }
        }
    }

    /**
     * Provide accessibility event information.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // The class name is reported to accessibility services in place of the ViewGroup default.
        event.setClassName(PhotoCollageView.class.getName());
    }

    /**
     * Provide accessibility information.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PhotoCollageView.class.getName());
    }

    /**
     * Do any cleanup that must be performed when the view is detached from its parent view.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Animations are stopped so the animator does not keep updating a detached view.
        cancelAnimations();
        super.onDetachedFromWindow();
    }

    /**
     * View.OnDragListener implementation.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        boolean result = false;

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED: {
                // The event coordinates are relative to the view that received the event and are
                // converted to screen coordinates for the hit test.
                int index = indexAtDragEvent(event, view);
                // Hovering over the origin cell changes nothing, so it keeps its EMPTY draw mode
                // instead of being highlighted as a drop target.
                if (index != dragOriginIndex) {
                    hoverIndex = index;
                    if (index != -1) {
                        getCellView(index).setDrawMode(PhotoCollageCellView.DrawMode.DROP_TARGET);
                    }
                }
                result = true;
                break;
            }
            case DragEvent.ACTION_DRAG_EXITED:
                if (hoverIndex != -1) {
                    // Only the highlight is cleared here; hoverIndex itself is reset when the drag
                    // ends.
                    getCellView(hoverIndex).setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
                }
                result = true;
                break;
            case DragEvent.ACTION_DROP:
                // A drop on a cell is a cell drop; any other target is an external drop
                if (view instanceof PhotoCollageCellView) {
                    int index = cellIndex((PhotoCollageCellView)view);
                    result = delegate.onCellDropped(this, dragIndex, index);
                } else {
                    result = delegate.onExternalDrop(this, dragIndex, event, view);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (hoverIndex != -1) {
                    getCellView(hoverIndex).setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
                    hoverIndex = -1;
                }
                // Every registered listener (each cell and each external target) receives
                // ACTION_DRAG_ENDED. The first one clears dragIndex, so this cleanup runs once per
                // drag started by startCellDrag.
                if (dragIndex != -1) {
                    // This unregisters the targets added in startCellDrag, so they stop reporting
                    // drags started elsewhere.
                    for (View dropTarget : dropTargets) {
                        dropTarget.setOnDragListener(null);
                    }
                    // The result is event.getResult(), which is whether a drop was accepted.
                    delegate.onCellEditModeChanged(this, dragIndex, event.getResult());
                    // The origin cell was drawn EMPTY while its shadow was dragged, so it is
                    // restored whether or not the drop succeeded.
                    PhotoCollageCellView dragOriginCell = getCellView(dragOriginIndex);
                    dragOriginCell.setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
                    dropTargets = null;
                    dragOriginIndex = dragIndex = -1;
                }
                result = true;
                break;
        }

        return result;
    }

    /**
     * Indicates whether the collage is in edit photo mode.
     *
     * @return true if the collage is in edit photo mode
     */
    public boolean isInEditPhotoMode() {
        return inEditPhotoMode;
    }

    /**
     * Toggles edit photo mode (modal editing).
     */
    public void toggleEditPhotoMode() {
        // The flag is pushed to all nine pooled views, including hidden ones.
        inEditPhotoMode = !inEditPhotoMode;
        for (PhotoCollageCellView cellView : cellViews) {
            cellView.setShowEditButton(inEditPhotoMode);
        }
    }

    /**
     * Marks the view for edit photo mode (modal editing).
     *
     * @param editPhotoMode true if the collage is in edit photo mode
     */
    public void setInEditPhotoMode(boolean editPhotoMode) {
        // The cells are updated only when the mode actually changes.
        if (this.inEditPhotoMode != editPhotoMode) {
            this.inEditPhotoMode = editPhotoMode;
            for (PhotoCollageCellView cellView : cellViews) {
                cellView.setShowEditButton(inEditPhotoMode);
            }
        }
    }

    /**
     * Sets the view's data source.
     *
     * @param dataSource the view's data source (or null to clear the current data source)
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Sets the view's delegate.
     *
     * @param delegate the view's delegate (or null to clear the current delegate)
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Zooms every zoomed cell back to fit, which also recentres its pan offset.
     */
    public void resetZoomAndOffset() {
        for (int i = 0; i < getCellCount(); ++i) {
            resetZoom(i);
        }
    }

    /**
     * Cancels the artwork loads still pending in the cells.
     */
    public void cancelImageLoads() {
        for (int i = 0; i < getCellCount(); ++i) {
            PhotoCollageCellView cellView = getCellView(i);
            if (cellView != null) {
                cellView.cancelImageLoad();
            }
        }
    }

    /**
     * Cancels any cell animations currently in progress.
     */
    public void cancelAnimations() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (scroller != null) {
            scroller.forceFinished(true);
            scroller = null;
        }
    }

    // Only the first start and the last finish of nested crops reach the delegate
    @Override
    public void onCropStarted() {
        // Every onCropStarted must be matched by one onCropFinished. Otherwise the count no longer
        // returns to 0 and 1 at the right times. A delegate must be set.
        activeInteractions++;
        if (activeInteractions == 1) {
            delegate.onInteractionStarted();
        }
    }

    @Override
    public void onCropFinished() {
        activeInteractions--;
        if (activeInteractions == 0) {
            delegate.onInteractionEnded();
        }
    }

    @Override
    public void onComplete() {
        // Only the images are released; the cells keep their data and visibility.
        for(int i = 0; i < cellViews.length; i++){
            cellViews[i].releaseImage();
        }
    }

    private ValueAnimator animator;
    private Scroller scroller;

    /**
     * Updates the view's display for the updated data source border.
     */
    public void updateBorder() {
        if ((dataSource != null) && (layout != null)) {
            PhotoCollageBorder oldBorder = layout.getBorder();
            PhotoCollageBorder newBorder = new PhotoCollageBorder(dataSource.getBorder(this));
            layout.setBorder(newBorder);
            borderView.setBorder(newBorder);
            // Only a change in width needs a new layout, since the width shifts the hit-test
            // margins in indexAt. Other border changes go to borderView only.
            if (oldBorder.getWidth() != newBorder.getWidth()) {
                requestLayout();
            }
        }
    }

    /**
     * Updates the view's display for the updated data source cornerRadius.
     */
    public void updateCornerRadius() {
        if ((dataSource != null) && (layout != null)) {
            float newRadius = dataSource.getCornerRadius(this);
            // The new radius is stored as the layout padding for onLayout and pushed to every
            // pooled view.
            layout.setPadding(newRadius);
            for (int i = 0; i < cellViews.length; ++i) {
                cellViews[i].setCornerRadius(CollageDrawUtils.multiplyCeil(newRadius, getScaleFactor()));
            }
        }
    }
}
