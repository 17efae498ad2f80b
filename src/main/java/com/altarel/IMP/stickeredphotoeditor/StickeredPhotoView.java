/*
 * Lays out one photo cell with a sticker layer above it and forwards pan, zoom and fling gestures
 * to the cell. resetCells pulls the scale, CellData and overlays from the data source, builds the
 * PhotoViewState and shows the cell; until then viewState is null and measuring and layout place
 * nothing. After each gesture step the cell view's zoom and offsets are copied into viewState's
 * CellData and the delegate, if set, gets the new values. The cell is placed from PhotoViewState's
 * normalized bounds scaled by the padded width.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import androidx.annotation.NonNull;

import java.util.List;

import app.media4.CompletionCallback;
import app.media4.StickerView;

/*
 * Presents a stickered photo (and related annotations) in a manner that supports zoom and pan.
 */
public final class StickeredPhotoView extends ViewGroup implements CompletionCallback, StickeredPhotoCellView.AspectRatioListener {
    /**
     * Supplies the state resetCells builds from; it must be set before resetCells is called.
     */
    public interface StickeredPhotoViewDataSource {
        float getCellScale(@NonNull StickeredPhotoView sv);

        CellData getCellData(@NonNull StickeredPhotoView sv);

        List<StickeredPhotoOverlay> getOverlays(@NonNull StickeredPhotoView sv);
    }

    public interface StickeredPhotoViewDelegate {
        // called to notify the delegate of panning in progress
        void onPanChanged(@NonNull StickeredPhotoView sv, float newX, float newY);

        // called to notify the delegate of zooming in progress
        void onZoomChanged(@NonNull StickeredPhotoView sv, float newScale);
    }

    /**
     * The only cell; getCellViewForCellId returns it and getCellCount reports 1.
     */
    private StickeredPhotoCellView cellView;
    private StickerView overlayLayer;

    private StickeredPhotoViewDataSource dataSource;
    private StickeredPhotoViewDelegate delegate;

    private PhotoViewState viewState;
    private OverlayCollection overlayCollection;

    /**
     * During a fling the animator only ticks the scroller; cancelFling stops and clears both.
     */
    private ValueAnimator zoomAnimator;
    private Scroller scroller;

    public StickeredPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Bounds from computeBounds are fractions, so the padded width in pixels converts them; 1 when
     * no state exists.
     */
    private float getScaleFactor() {
        return viewState != null ? getStickeredPhotoWidth() : 1.0f;
    }

    @Override
    public void onComplete() {
        cellView.cancelLoad();
    }

    /**
     * x and y are screen coordinates, tested against the cell's on-screen rectangle; a hit returns
     * the cell's tag, which resetCells sets to 0, and a miss or missing state returns -1.
     */
    public int findCellIdAt(int x, int y) {
        if (viewState != null) {
            int tempLoc[] = new int[2];

            cellView.getLocationOnScreen(tempLoc);
            int l = tempLoc[0];
            int t = tempLoc[1];
            int r = l + cellView.getWidth();
            int b = t + cellView.getHeight();

            if (x >= l && x < r && y >= t && y < b) {
                return (int) cellView.getTag();
            }
        }

        return -1;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Returns what setPanPosition reports; the offsets are copied back and the delegate notified
     * even when it returns false.
     */
    public boolean panCell(float dx, float dy) {
        boolean retVal = false;
        StickeredPhotoCellView targetCell = getCellViewForCellId();
        if (targetCell != null) {
            // Try to move cell target
            retVal = targetCell.setPanPosition(targetCell.getPanPositionX() + dx, targetCell.getPanPositionY() + dy);

            CellData cellData = viewState.getCellData();
            cellData.offsetX = targetCell.getCell().offsetX;
            cellData.offsetY = targetCell.getCell().offsetY;

            if (delegate != null) {
                delegate.onPanChanged(this, cellData.offsetX, cellData.offsetY);
            }
        }

        return retVal;
    }

    /**
     * Zoom is relative: a current factor 1.5 with scaleFactor 1.2 becomes 1.8, pivoting on px, py.
     * Zooming about a pivot moves the pan, so the offsets are copied and reported along with the
     * scale.
     */
    public boolean zoomCell(float scaleFactor, float px, float py) {
        boolean retVal = false;
        StickeredPhotoCellView targetCell = getCellViewForCellId();
        if (targetCell != null) {
            targetCell.setZoom(targetCell.getZoomFactor() * scaleFactor, px, py, false);
            retVal = true;

            CellData cellData = viewState.getCellData();
            cellData.scale = targetCell.getCell().scale;
            cellData.offsetX = targetCell.getCell().offsetX;
            cellData.offsetY = targetCell.getCell().offsetY;

            if (delegate != null) {
                delegate.onZoomChanged(this, cellData.scale);
                delegate.onPanChanged(this, cellData.offsetX, cellData.offsetY);
            }
        }

        return retVal;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.LayoutParams(this.getContext(), attrs);
    }

    public float getAspectRatio() {
        return cellView != null ? cellView.getImageAspectRatio() : 1.0f;
    }

    public int getCellCount() {
        return 1;
    }

    public StickeredPhotoCellView getCellViewForCellId() {
        return cellView;
    }

    public StickeredPhotoViewDataSource getDataSource() {
        return dataSource;
    }

    public StickeredPhotoViewDelegate getDelegate() {
        return delegate;
    }

    /**
     * Like getStickeredPhotoWidth, subtracts padding and clamps a negative result to 0.
     */
    public int getStickeredPhotoHeight() {
        int height = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        return Math.max(height, 0);
    }

    public int getStickeredPhotoWidth() {
        int width = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        return Math.max(width, 0);
    }

    /**
     * With no fling running, this does nothing.
     */
    public void cancelFling() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }

        if (scroller != null) {
            scroller.forceFinished(true);
            scroller = null;
        }
    }

    /**
     * The scroller runs in reversed coordinates, from maxX − pan within 0..max, and pan is read
     * back as max − position, so the fling velocity lowers the pan. E.g. maxX 400 with pan 100
     * starts the scroller at 300, and a position of 350 sets pan 50. Velocities are halved first.
     */
    public boolean flingCell(float velocityX, float velocityY) {
        StickeredPhotoCellView targetCell = getCellViewForCellId();
        if (targetCell != null) {
            final StickeredPhotoCellView view = targetCell;

            final int maxX = (int) view.getMaxPanPositionX();
            final int maxY = (int) view.getMaxPanPositionY();
            final int minX = (int) (maxX - view.getPanPositionX());
            final int minY = (int) (maxY - view.getPanPositionY());

            cancelFling();
            scroller = new Scroller(getContext(), null, true);
            scroller.fling(minX, minY, (int) (velocityX / 2.0f), (int) (velocityY / 2.0f), 0, maxX, 0, maxY);

            // Upper limit only; the listener ends the animator as soon as the scroller finishes.
            final long animationLength = 5000L;

            zoomAnimator = ValueAnimator.ofFloat(0, 1);
            zoomAnimator.setDuration(animationLength);
            zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        view.setPanPosition(maxX - scroller.getCurrX(), maxY - scroller.getCurrY());

                        CellData cellData = viewState.getCellData();
                        cellData.offsetX = view.getCell().offsetX;
                        cellData.offsetY = view.getCell().offsetY;

                        if (delegate != null) {
                            delegate.onPanChanged(StickeredPhotoView.this, cellData.offsetX, cellData.offsetY);
                        }
                    } else {
                        // Clearing the fields lets a later cancelFling skip this finished fling.
                        zoomAnimator.cancel();
                        zoomAnimator = null;
                        scroller = null;
                    }
                }
            });

            zoomAnimator.start();
            return true;
        }

        return false;
    }

    /**
     * The old cell, state and overlay layout are cleared before the data source is read. The new
     * PhotoViewState keeps the CellData object the data source returned, so later pan and zoom
     * updates write into it. Overlays are copied into a new list and given to the overlay layer
     * only when the source returns a list.
     */
    public void resetCells() {
        float scale;

        cellView.setVisibility(View.GONE);
        cellView.cancelLoad();
        cellView.setCell(null);

        viewState = null;
        overlayCollection = null;
        overlayLayer.setLayout(null);

        scale = dataSource.getCellScale(this);
        viewState = new PhotoViewState(dataSource.getCellData(this), scale);

        List<StickeredPhotoOverlay> overlays = dataSource.getOverlays(this);
        if (overlays != null) {
            overlayCollection = new OverlayCollection(overlays);
            overlayLayer.setLayout(overlayCollection);
        }

        // Tag 0 is the id findCellIdAt reports for this cell.
        cellView.setTag(0);
        cellView.setCell(viewState.getCellData());
        cellView.setDrawMode(StickeredPhotoCellView.DrawMode.NORMAL);
        cellView.setVisibility(View.VISIBLE);

        // Measuring and layout now size and place the cell, since viewState exists.
        requestLayout();
    }

    /**
     * Returns false without change when the zoom is already within 0.001 of 1; otherwise calls
     * fitToView(true), copies the resulting scale and offsets into viewState and reports them.
     */
    public boolean resetZoom() {
        StickeredPhotoCellView targetCell = getCellViewForCellId();
        if (targetCell != null && Math.abs(targetCell.getZoomFactor() - 1.0f) > 0.001) {
            targetCell.fitToView(true);

            CellData cellData = viewState.getCellData();
            cellData.scale = targetCell.getCell().scale;
            cellData.offsetX = targetCell.getCell().offsetX;
            cellData.offsetY = targetCell.getCell().offsetY;

            if (delegate != null) {
                delegate.onZoomChanged(this, cellData.scale);
                delegate.onPanChanged(this, cellData.offsetX, cellData.offsetY);
            }

            return true;
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any fling before the view leaves the window.
        cancelFling();

        super.onDetachedFromWindow();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(StickeredPhotoView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(StickeredPhotoView.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The overlay layer fills the padded area from its origin, while the cell's top-left comes
        // from the crop bounds times getScaleFactor, the padded width, on both axes. E.g. width
        // 1000 with insets left 0.1 and top 0.2 puts the cell at (100, 200) plus padding; its size
        // stays its measured size.
        if (viewState != null) {
            int paddingLeft = this.getPaddingLeft();
            int paddingTop = this.getPaddingTop();

            int overlayWidth = overlayLayer.getMeasuredWidth();
            int overlayHeight = overlayLayer.getMeasuredHeight();
            overlayLayer.layout(paddingLeft, paddingTop, overlayWidth + paddingLeft, overlayHeight + paddingTop);

            float scaleFactor = getScaleFactor();
            RectF rect = new RectF();

            if (cellView.getVisibility() == View.VISIBLE) {
                int cellWidth = cellView.getMeasuredWidth();
                int cellHeight = cellView.getMeasuredHeight();

                viewState.computeBounds(rect);
                MatrixHelper.scaleRect(rect, scaleFactor);

                cellView.layout(paddingLeft + (int) rect.left, paddingTop + (int) rect.top,
                        paddingLeft + (int) rect.left + cellWidth, paddingTop + (int) rect.top + cellHeight);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int stickeredWidth = 0;
        int stickeredHeight = 0;
        int flags = 0;

        if (viewState != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // UNSPECIFIED falls back to the suggested minimum; otherwise the spec size is used,
            // but not below that minimum.
            int widthSize = (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) ? Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth()) : getSuggestedMinimumWidth();
            int heightSize = (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) ? Math.max(MeasureSpec.getSize(heightMeasureSpec), getSuggestedMinimumHeight()) : getSuggestedMinimumHeight();

            // Each ratio is 1 for a positive size and 0 otherwise, so the content size equals
            // widthSize × heightSize unless either is 0, which makes both 0.
            float widthRatio = (widthSize > 0) ? (float) widthSize / (float) widthSize : 0.0f;
            float heightRatio = (heightSize > 0) ? (float) heightSize / (float) heightSize : 0.0f;
            float ratio = Math.min(widthRatio, heightRatio);

            stickeredWidth = (int) ((float) widthSize * ratio);
            stickeredHeight = (int) ((float) heightSize * ratio);

            // Both children are measured to exactly the content size, the cell only while it is
            // visible.
            measureChild(overlayLayer, MeasureSpec.makeMeasureSpec(stickeredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(stickeredHeight, MeasureSpec.EXACTLY));
            flags = combineMeasuredStates(flags, overlayLayer.getMeasuredState());

            if (cellView.getVisibility() == View.VISIBLE) {
                measureChild(cellView, MeasureSpec.makeMeasureSpec(stickeredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(stickeredHeight, MeasureSpec.EXACTLY));
                flags = combineMeasuredStates(flags, cellView.getMeasuredState());
            }
        }

        // Padding is added back and resolveSizeAndState fits the result to the parent's spec; the
        // child states are shifted by MEASURED_HEIGHT_STATE_SHIFT for the height.
        stickeredWidth = stickeredWidth + this.getPaddingLeft() + this.getPaddingRight();
        int finalWidth = Math.max(stickeredWidth, this.getSuggestedMinimumWidth());

        stickeredHeight = stickeredHeight + this.getPaddingTop() + this.getPaddingBottom();
        int finalHeight = Math.max(stickeredHeight, this.getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSizeAndState(finalWidth, widthMeasureSpec, flags),
                resolveSizeAndState(finalHeight, heightMeasureSpec, flags << com.altarel.IMP.stickeredphotoeditor.StickeredPhotoView.MEASURED_HEIGHT_STATE_SHIFT));
    }

    public void setDataSource(StickeredPhotoViewDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDelegate(StickeredPhotoViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * The cell is added first and the sticker layer second, so the layer draws above the cell. The
     * cell starts GONE, so measure and layout skip it until resetCells shows it.
     */
    public StickeredPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        cellView = new StickeredPhotoCellView(context);
        cellView.setBackgroundColor(Color.TRANSPARENT);
        cellView.setVisibility(View.GONE);
        addView(cellView);

        // Aspect ratio changes of the loaded image arrive in onAspectRatioChanged.
        cellView.setImageAspectRatioChangeListener(this);

        overlayLayer = new StickerView(context);
        addView(overlayLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onAspectRatioChanged(float imageAspectRatio) {
        if (viewState != null) {
            viewState.setScale(imageAspectRatio);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
