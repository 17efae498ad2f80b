/*
 * Draws a horizontal strip of thumbnails covering a timeline from 0 to maximumDuration and a
 * selected range on top of it, shown as a framed box with semicircular handles, and lets touch
 * input drag either edge or the whole range. Touch events pass through onTouch into a small state
 * machine (idle, moving, tapping, finish-tap) whose delayed Handler callbacks turn a still hold
 * into a zoom on the dragged handle, a single tap into a delegate notice and a double tap into an
 * undo/redo swap of the range. Positions convert from time to content pixels (scaled by
 * zoomFactor) and then to screen pixels (shifted by scrollOffset and viewportStartX);
 * computeLayout sets that scale and viewport, so it has to run before any conversion. Thumbnails
 * are requested from the Delegate while drawing, with at most two pending, and come back through
 * putFrame into a list kept sorted by time.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.resources.AttributeIds;

/**
 * A view that displays a strip of frames and allows choosing
 * a range (start time, stop time) from it.
 */
public class TimeRangeSelectorView extends View implements View.OnTouchListener, Animator.AnimatorListener {

    /** Receives range changes and serves frame thumbnails. */
    public interface Delegate {
        /**
         * Called from notifyDragEnd when a drag with a target ends, and as the last of three calls
         * when a double tap swaps the range.
         */
        public void onTimeRangeChangeEnd(TimeRangeSelectorView v);

        /**
         * Receives the new bounds after every changing step of a drag and after a swap;
         * setTimeRangeStart and setTimeRangeStop do not call it.
         */
        public void onTimeRangeChanged(TimeRangeSelectorView v, long startTime, long stopTime);

        /**
         * Receives each still-pending Frame from releaseFrames; it is the same object that was
         * handed to requestFrame.
         */
        public void cancelFrameRequest(TimeRangeSelectorView v, Object frame);

        /**
         * The frame object has to come back as the key of putFrame; w is cellHeight and h is the
         * strip height at the time of the request.
         */
        public void requestFrame(TimeRangeSelectorView v, Object frame, long time, int w, int h);

        /**
         * Called only when a single tap ends on the range body, that is, when hitTest gives 3 at
         * the moment the tap timer fires.
         */
        public void onTimeRangeTapped(TimeRangeSelectorView v);

        /**
         * Called when a touch with a target first moves past tapSlop, and before a double-tap swap
         * changes the range.
         */
        public void onTimeRangeChangeBegin(TimeRangeSelectorView v);
    }

    /**
     * Every touch-down sets IDLE; a move beyond tapSlop sets MOVING; TAPPING exists only while the
     * tap runnable runs; FINISH_TAP follows a hold, and a later move past slop returns to MOVING.
     */
    private static final int TOUCH_STATE_IDLE = 0;
    private static final int TOUCH_STATE_MOVING = 1;
    private static final int TOUCH_STATE_TAPPING = 2;
    private static final int TOUCH_STATE_FINISH_TAP = 3;

    /**
     * One thumbnail slot. The same object is the pending-request key (thumbnail null) and, once
     * putFrame fills it, the entry in the frames list.
     */
    class Frame {
        public long timestamp;
        /**
         * Holds the loop count drawTicks passed when the request was made.
         */
        public int quality;
        public Bitmap thumbnail;

        public Frame(long timestamp, int quality, Bitmap thumbnail) {
            this.timestamp = timestamp;
            this.quality = quality;
            this.thumbnail = thumbnail;
        }

        @Override
        public boolean equals(Object o) {
            // Equality looks only at the time, so two Frames at the same time are equal whatever
            // their quality or bitmap.
            return o instanceof Frame && ((Frame)o).timestamp == timestamp;
        }

        @Override
        public int hashCode() {
            // Truncating the long to int stays consistent with equals, since equal timestamps
            // always give equal hashes.
            return (int)timestamp;
        }
    }

    /**
     * Width in pixels of one thumbnail cell: strip height divided by cellAspectRatio, e.g. 90 /
     * 1.5 = 60.
     */
    private int cellHeight;
    private float cellAspectRatio = 1.0f;
    /**
     * A value of 0 makes onDraw return before drawing anything.
     */
    private long maximumDuration;
    /**
     * Smallest stop minus start that handle drags allow; 0 turns the limit off.
     */
    private long minimumTimeRangeDuration;
    /**
     * Time per content pixel at zoom 1, and its inverse below; computeLayout sets both to 0 when
     * the timeline width or the duration is 0.
     */
    private double msPerPixel;
    private double pixelsPerMs;

    /**
     * While true, computeLayout returns at once; invalidateLayout clears it so the next draw or
     * touch recomputes.
     */
    private boolean layoutValid;

    /**
     * The hitTest code of the current touch: 0 nothing, 1 start handle, 2 stop handle, 3 body.
     */
    private byte dragTarget;
    /**
     * Distance from the touch-down x to the grabbed edge's screen x; updateDrag subtracts it so
     * the edge keeps its offset from the finger and does not jump to it.
     */
    private int dragOffset;
    private boolean trimmersHidden;
    /**
     * Current animated handle size: drawHandle uses it as the half-height and as the unit for each
     * half's width; it goes to 0 when trimmers are hidden.
     */
    private int trimmerHandleRadius;
    /**
     * Resting handle size, three quarters of defaultTrimmerRadius; a handle grows to the full
     * default while it is being dragged.
     */
    private int trimmerRadiusNormal;
    /**
     * Holds the pending 330 ms resetTrimmer call made on touch-down; null when nothing is pending.
     */
    private Handler trimmerHandler;
    private int defaultTrimmerRadius;
    private int trimmerStrokeWidth;
    /**
     * Half the frame stroke, so the frame is drawn just outside the range edges and does not cover
     * the thumbnails inside.
     */
    private int halfStroke;
    private int trimmerColor;
    private int dimColor;
    private Animator trimmerRadiusAnimator;

    private Delegate delegate;

    private int selectionColor;

    /**
     * Horizontal distance the finger may move from touchDownX before the touch becomes a drag;
     * vertical motion is not counted.
     */
    private int tapSlop;
    /**
     * Number of touch-ups seen in the current 250 ms tap window.
     */
    private byte tapCount;

    /**
     * Holds the pending one-second hold callback from scheduleFinishTrim.
     */
    private Handler floaterHandler;

    /**
     * When the moving edge comes within this many pixels of the viewport side it moves towards,
     * updateDrag starts auto-scrolling.
     */
    private int edgeThreshold;
    private int scrollStep;
    private Handler scrollHandler;
    /**
     * Content pixels scrolled past the start of the timeline; setTimelineViewportOrigin keeps it
     * in [0, maxScroll].
     */
    private int scrollOffset;

    /**
     * Opacity of the time label, 0 to 255; onDraw skips the label at 0.
     */
    private int timeFloaterAlpha;
    private Animator floaterAlphaAnimator;
    /**
     * Downward triangle under the label box, built by computeLayout; null when the padding is too
     * small to draw it.
     */
    private Path floaterPath;
    private float pathWidth;
    private float pathHeight;
    private int bottomMargin;
    private int labelPaddingX;
    private int labelPaddingY;
    /**
     * Width reserved for label text: the character count of the longest time label times the
     * widest glyph.
     */
    private int labelWidth;
    private int labelHeight;
    private float cornerRadius;
    private TextPaint labelPaint;
    private Rect textBounds = new Rect();
    private RectF rectScratch = new RectF();

    /**
     * Kept between 1 and 2 by zoomAt; at 1 the whole timeline fits the viewport.
     */
    private float zoomFactor = 1;
    /**
     * Thumbnail cells are laid out from the grid line nearest this time; computeLayout resets it
     * to 0.
     */
    private long zoomAnchorTime;
    private Animator zoomAnimator;
    /**
     * Anchor that setDragZoomFactor passes to zoomAt on each frame of the zoom animation.
     */
    private long zoomTargetTime;

    private long timeRangeStart, timeRangeStop;
    /**
     * Updated only by setTimeRangeStart and setTimeRangeStop, not by drags; beginTrimDrag copies
     * them into the undo point.
     */
    private long lastStart, lastStop;
    /**
     * Range that an undo double tap restores.
     */
    private long savedStart, savedStop;
    /**
     * Range that a redo double tap restores.
     */
    private long swapStart, swapStop;
    /**
     * At most one of these is true after a swap; beginTrimDrag sets undo and clears redo.
     */
    private boolean undoReady, redoReady;

    private byte touchState;
    private int touchDownX;

    /**
     * True from touch-down to touch-up; requestFrame sends no new requests while it is set.
     */
    private boolean pressed;

    /**
     * Time covered by one cell width at zoom 1; grid lines fall on its multiples.
     */
    private long gridStepTime;

    /**
     * Any negative value hides the playback cursor.
     */
    private long currentTimeMark = -1;
    private int currentTimeColor;
    private int cursorWidth;

    /**
     * Pending requests keyed by time; requestFrame keeps at most two, and putFrame or
     * releaseFrames removes them.
     */
    private LongSparseArray<Frame> frameCache;
    /**
     * Delivered frames kept in ascending time order with no repeated time; findFrame's scan
     * depends on this order.
     */
    private ArrayList<Frame> frames;
    private Paint paint;
    /**
     * Times the delegate answered with a null bitmap; requestFrame skips them, and no code here
     * removes them.
     */
    private Set<Long> ignoredTimes;

    private GradientDrawable leftFade;
    private GradientDrawable rightFade;
    private int fadeWidth;

    /**
     * One-element out parameter reused by each findFrame call to report the time of the frame it
     * found.
     */
    private long[] outTime = new long[1];

    /**
     * Bounds of the thumbnail strip in view coordinates, set by computeLayout; the four fields
     * below hold the rest.
     */
    private int viewportTop;
    private int viewportBottom;
    private int viewportStartX;
    private int viewportStopX;

    public TimeRangeSelectorView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults are built in dp here and then replaced by any XML attributes; halfStroke is
        // derived only after that, so it follows the final stroke width.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        frameCache = new LongSparseArray<>(2);
        frames = new ArrayList<>(8);
        ignoredTimes = new HashSet<Long>(2);
        // Default minimum span; setMinimumTimeRangeDuration can change it or set it to 0 to remove
        // it.
        minimumTimeRangeDuration = 3000000;
        trimmerStrokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
        defaultTrimmerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        trimmerColor = 0xffffffff;
        dimColor = 0xff333333;
        selectionColor = 0x4c000000;

        // Rounding up keeps a fractional dp result from shrinking these distances by a pixel.
        tapSlop = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm));
        edgeThreshold = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm));
        scrollStep = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, dm));

        fadeWidth = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, dm));

        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        labelPaddingX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        labelPaddingY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm));
        labelPaint.setColor(0xff666666);

        cursorWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
        currentTimeColor = 0xffdddddd;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // attrs is null when the view is built in code; the defaults above then stay.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, AttributeIds.timeRangeSelectorView);
            try {
                trimmerStrokeWidth = array.getDimensionPixelSize(AttributeIds.trimmerStrokeWidth, trimmerStrokeWidth);
                defaultTrimmerRadius = array.getDimensionPixelSize(AttributeIds.trimmerHandleRadius, defaultTrimmerRadius);
                trimmerColor = array.getColor(AttributeIds.trimmerColor, trimmerColor);
                dimColor = array.getColor(AttributeIds.dimColor, dimColor);
                selectionColor = array.getColor(AttributeIds.selectionColor, selectionColor);

                // getDimensionPixelSize takes an int default, so the dp default is truncated here,
                // and any value read from XML is a whole pixel count.
                cornerRadius = array.getDimensionPixelSize(AttributeIds.floaterCornerRadius, (int)cornerRadius);
                labelPaddingX = array.getDimensionPixelSize(AttributeIds.floaterPaddingX, labelPaddingX);
                labelPaddingY = array.getDimensionPixelSize(AttributeIds.floaterPaddingY, labelPaddingY);
                bottomMargin = array.getDimensionPixelSize(AttributeIds.floaterBottomMargin, bottomMargin);
                labelPaint.setTextSize(array.getDimensionPixelSize(AttributeIds.floaterTextSize, (int)labelPaint.getTextSize()));
                labelPaint.setColor(array.getColor(AttributeIds.floaterTextColor, labelPaint.getColor()));

                cursorWidth = array.getDimensionPixelSize(AttributeIds.cursorWidth, cursorWidth);
                currentTimeColor = array.getColor(AttributeIds.cursorColor, currentTimeColor);
            } finally {
                // Recycling in finally hands the TypedArray back even if a lookup throws.
                array.recycle();
            }
        }

        // Integer division, e.g. a stroke of 9 gives 4.
        halfStroke = trimmerStrokeWidth / 2;

        // Each fade runs from dark at its outer edge to transparent; onDraw shows one only when
        // content can scroll in that direction.
        leftFade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xbb000000, 0});
        rightFade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0, 0xbb000000});

        // The view is its own touch listener, so onTouch gets every event.
        setOnTouchListener(this);
    }

    private long pixelsToTime(int x) {
        // Content pixels to time with zoom removed, e.g. 50 px at 100 per pixel and zoom 2 gives
        // 2500.
        return (long)(x * msPerPixel / zoomFactor);
    }

    private int timeToPixels(long timestamp) {
        // The reverse of pixelsToTime, truncated toward zero, e.g. 2500 at 0.01 per unit and zoom
        // 2 gives 50.
        return (int)(timestamp * pixelsPerMs * zoomFactor);
    }

    private int contentToScreen(int contentX) {
        // e.g. content 300 with scrollOffset 100 and viewportStartX 24 lands at screen 224.
        return contentX - scrollOffset + viewportStartX;
    }

    private int screenToContent(int screenX) {
        return screenX - viewportStartX + scrollOffset;
    }

    private long screenToTime(int screenX) {
        return pixelsToTime(screenToContent(screenX));
    }

    private int timeToX(long timestamp) {
        return contentToScreen(timeToPixels(timestamp));
    }

    private int clampedX(long timestamp) {
        // Result stays within [viewportStartX, viewportStopX], both ends included.
        int x = timeToX(timestamp);

        if (x < viewportStartX) {
            x = viewportStartX;
        } else if (x >= viewportStopX) {
            x = viewportStopX;
        }

        return x;
    }

    private long timeForHandle(byte dragTarget) {
        // The body (3) reports the start time, so a body drag, its label and its zoom anchor all
        // follow the start edge; 0 gives -1.
        switch (dragTarget) {
            case 1:
            case 3:
                return timeRangeStart;

            case 2:
                return timeRangeStop;

            default:
                return -1;
        }
    }

    public void setTimeRangeStop(long value) {
        // Only the [0, maximumDuration] clamp applies; the delegate is not notified, and lastStop
        // records the value as the undo baseline for the next drag.
        value = Math.max(Math.min(value, maximumDuration), 0);
        if (timeRangeStop != value) {
            timeRangeStop = value;
            lastStop = value;
            invalidate();
        }
    }

    public void setTimeRangeStart(long value) {
        // Same as setTimeRangeStop, for the start edge and lastStart.
        value = Math.max(Math.min(value, maximumDuration), 0);
        if (timeRangeStart != value) {
            timeRangeStart = value;
            lastStart = value;
            invalidate();
        }
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    /** Zooms to the given factor (clamped to 1..2), keeping the anchor time at its screen position. */
    public void zoomAt(float factor, long anchorTime) {
        // The check uses the unclamped factor, so asking for 3 while already at 2 still runs and
        // clamps back to 2.
        if (zoomFactor != factor) {
            // The anchor's screen x is pinned into the viewport and turned into a fraction of its
            // width; after the scale changes, the scroll is set so the anchor returns to that
            // fraction. Example: width 300, anchor 150 px in (0.5), zoomed anchor at content 800,
            // so the origin becomes 800 - 150 = 650 before clamping.
            final int targetX = clampedX(anchorTime), width = viewportStopX - viewportStartX;
            final double scrollXT = ((targetX - viewportStartX) / (double)width),
                scrollRange = width;

            zoomFactor = Math.max(1, Math.min(factor, 2));
            zoomAnchorTime = anchorTime;

            setTimelineViewportOrigin((int)(timeToPixels(anchorTime) - scrollRange * scrollXT));

            invalidate();
        }
    }

    /** Returns 1 for the start handle, 2 for the stop handle, 3 for the range body, 0 for nothing. */
    private byte hitTest(int x, int y) {
        // Each handle zone reaches 1.5 times defaultTrimmerRadius on each side of its edge, e.g.
        // radius 36 gives 54. When both zones cover x on a narrow range, the stop handle wins if
        // start sits at time 0 and the start handle wins if stop sits at maximumDuration, so the
        // edge that can still move is picked; otherwise the nearer edge wins, with ties going to
        // stop.
        if (y >= viewportTop && y <= viewportBottom) {
            int startX = timeToX(timeRangeStart),
                stopX = timeToX(timeRangeStop);

            // With trimmers hidden, handle zones are skipped and only the body or nothing can be
            // hit.
            if (!trimmersHidden) {
                int halfhit = defaultTrimmerRadius + defaultTrimmerRadius / 2;
                boolean overstart = x >= (startX - halfhit) && x <= (startX + halfhit),
                    overend = x >= (stopX - halfhit) && x <= (stopX + halfhit);

                if (overstart && overend) {
                    if (startX == timeToX(0)) {
                        return 2;
                    }

                    if (stopX == timeToX(maximumDuration)) {
                        return 1;
                    }

                    if (Math.abs(x - startX) >= Math.abs(x - stopX)) {
                        return 2;
                    } else {
                        return 1;
                    }
                }

                if (overstart) {
                    return 1;
                }

                if (overend) {
                    return 2;
                }
            }

            if (x >= startX && x <= stopX) {
                return 3;
            }
        }

        return 0;
    }

    /**
     * Draws the thumbnails of one grid cell; when zoomed in, the cell's time span
     * is split across several overlapping thumbnails.
     */
    private void drawTicks(Canvas canvas, long startTime, long timeDelta, int timeWidth, boolean backward) {
        // Draws one grid cell of length timeDelta. On the backward path the cell starts at
        // startTime - timeDelta and thumbnails advance rightwards; on the forward path it ends at
        // startTime + timeDelta and they advance leftwards.
        long timestamp;
        // 1 at zoom 1 and 2 for any zoom above 1 up to 2, so a zoomed cell shows two thumbnails,
        // each for half its time.
        int maxLoops = (int)Math.ceil(zoomFactor);
        long timeDeltaDelta = timeDelta / maxLoops;
        double loopXDelta = 0;
        int loops;

        if (maxLoops > 1) {
            // Screen step between the thumbnails in cell widths: zoom 1.5 gives 0.5, so the two
            // overlap by half a cell; zoom 2 gives 1, so they sit side by side.
            loopXDelta = (zoomFactor - 1) / (maxLoops - 1);
        }

        int viewportH = viewportBottom - viewportTop,
            y = viewportTop + viewportH / 2;
        int stopX, startX;

        if (backward) {
            long benchStart = startTime - timeDelta;

            startX = timeToX(benchStart);
            stopX = startX + cellHeight;

            timestamp = benchStart;
        } else {
            long benchStop = startTime + timeDelta;

            stopX = timeToX(benchStop);
            startX = stopX - cellHeight;

            // The forward path starts with the last sub-slot of the cell and walks back in time.
            timestamp = benchStop - timeDeltaDelta;
        }

        for (loops = 0; loops < maxLoops; ++loops) {
            Bitmap thumbnail = findFrame(timestamp, outTime, maxLoops);

            // findFrame gives the nearest earlier cached frame, so a different time means the
            // exact frame is still missing; it is requested while the nearby one is drawn in its
            // place.
            if (timestamp != outTime[0]) {
                requestFrame(timestamp, maxLoops, cellHeight, viewportH);
            }

            if (thumbnail != null) {
                int w = thumbnail.getWidth(),
                    h = thumbnail.getHeight(),
                    x = startX + (stopX - startX) / 2;

                canvas.save();
                // The clip keeps a bitmap wider than the cell inside it; the bitmap is centered on
                // the cell.
                canvas.clipRect(startX, viewportTop, stopX, viewportBottom);
                canvas.drawBitmap(thumbnail, x - w / 2, y - h / 2, paint);
                canvas.restore();

                // Separator line using the black 2 px paint set up by drawGrid.
                canvas.drawLine(startX, viewportTop, startX, viewportBottom, paint);
            }

            int loopDelta = (int)(cellHeight * loopXDelta);
            if (backward) {
                startX += loopDelta;
                stopX = startX + cellHeight;
                timestamp += timeDeltaDelta;
            } else {
                stopX -= loopDelta;
                startX = stopX - cellHeight;
                timestamp -= timeDeltaDelta;
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);

        canvas.save();
        canvas.clipRect(viewportStartX, viewportTop, viewportStopX, viewportBottom);

        // Snaps the anchor down to a grid line. Example: step 1000, anchor 2600 gives current 2000
        // and next 3000; 600 > 400 picks the backward call from 3000, and either branch draws the
        // cell from 2000 to 3000.
        long current = zoomAnchorTime / gridStepTime * gridStepTime, next = current + gridStepTime;
        boolean forward = Math.abs(zoomAnchorTime - current) > Math.abs(next - zoomAnchorTime);

        int timeWidth = timeToPixels(next - current);

        if (forward) {
            drawTicks(canvas, next, next - current, timeWidth, true);
        } else {
            drawTicks(canvas, current, next - current, timeWidth, false);
        }

        // The loops below then add cells leftwards from current and rightwards from next until the
        // visible time span is covered.
        long start = screenToTime(viewportStartX),
            stop = screenToTime(viewportStopX);

        for (; current >= start; current -= gridStepTime) {
            drawTicks(canvas, current, gridStepTime, timeWidth, true);
        }

        for (; next < stop; next += gridStepTime) {
            drawTicks(canvas, next, gridStepTime, timeWidth, false);
        }

        canvas.restore();
    }

    private void fillRange(Canvas canvas, int left, int top, int right, int bottom) {
        // Shades the thumbnails that lie outside the selected range with the translucent
        // selectionColor.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectionColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void drawHandle(Canvas canvas, int startX, int stopX, int strokeWidth, float startPercent, float radius,
        Paint paint) {
        // startX is the center x and stopX the center y; strokeWidth is the half-height. The left
        // half-disc (90 to 270 degrees) spans strokeWidth * startPercent, the right one (270 to
        // 450) strokeWidth * radius, and a value of 0 leaves that half out.
        if (startPercent > 0) {
            rectScratch.left = startX - strokeWidth * startPercent;
            rectScratch.top = stopX - strokeWidth;
            rectScratch.right = startX + strokeWidth * startPercent;
            rectScratch.bottom = stopX + strokeWidth;

            canvas.drawArc(rectScratch, 90, 180, true, paint);
        }

        if (radius > 0) {
            rectScratch.left = startX - strokeWidth * radius;
            rectScratch.top = stopX - strokeWidth;
            rectScratch.right = startX + strokeWidth * radius;
            rectScratch.bottom = stopX + strokeWidth;

            canvas.drawArc(rectScratch, 270, 180, true, paint);
        }
    }

    private void drawSelection(Canvas canvas, int top, int startX, int bottom, int stopX) {
        // Takes unclamped edge positions; when either edge is off screen the frame is clipped to
        // the viewport plus one stroke, so it does not run into the padding.
        boolean cliptap = startX < viewportStartX || stopX > viewportStopX,
            atmintime = false;

        int left = startX - halfStroke, frameTop = top - halfStroke,
            right = stopX + halfStroke, frameBottom = bottom + halfStroke;

        paint.setColor(trimmerColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(trimmerStrokeWidth);

        if (cliptap) {
            canvas.save();
            canvas.clipRect(viewportStartX - trimmerStrokeWidth, top - trimmerStrokeWidth,
                viewportStopX + trimmerStrokeWidth, bottom + trimmerStrokeWidth);
        }

        canvas.drawRect(left, frameTop, right, frameBottom, paint);

        if (cliptap) {
            canvas.restore();
        }

        int y = frameTop + (frameBottom - frameTop) / 2;

        // At exactly the minimum span the inner halves are left out (start's right half, stop's
        // left half), leaving only outward semicircles.
        if (minimumTimeRangeDuration > 0 && (timeRangeStop - timeRangeStart) == minimumTimeRangeDuration) {
            atmintime = true;
        }

        paint.setStyle(Paint.Style.FILL);

        // A handle is drawn only while its edge is on screen; an edge at exactly the viewport side
        // loses its outer half.
        if (startX >= viewportStartX) {
            float f = startX - viewportStartX > 0 ? 1 : 0;

            drawHandle(canvas, left, y, trimmerHandleRadius, f, atmintime ? 0 : 1, paint);
        }

        if (stopX <= viewportStopX) {
            float f = atmintime ? 0 : 1;

            drawHandle(canvas, right, y, trimmerHandleRadius, f, viewportStopX - stopX > 0 ? 1 : 0, paint);
        }
    }

    private void drawFloater(Canvas canvas, int startX, int stopX, int y) {
        // Formats the handle's time before the switch, so dragTarget 0 formats -1 and then
        // returns.
        String t = formatTime(timeForHandle(dragTarget));
        int x;

        labelPaint.getTextBounds(t, 0, t.length(), textBounds);
        int w = textBounds.width();

        // The label is anchored at the outer frame edge of the dragged handle, or at the middle of
        // the range for a body drag.
        switch (dragTarget) {

            default:
            case 0:
                return;

            case 2:
                x = stopX + halfStroke;
                break;

            case 1:
                x = startX - halfStroke;
                break;

            case 3:
                x = startX + (stopX - startX) / 2;
                break;
        }

        // vertical center of the label box above the given y
        int centerY = y - bottomMargin - labelPaddingY - labelHeight / 2;

        int boxTop = centerY - labelHeight / 2 - labelPaddingY;
        int boxBottom = centerY + labelHeight / 2 + labelPaddingY;
        int labelLeft = x - labelWidth / 2 - labelPaddingX;
        int labelRight = x + labelWidth / 2 + labelPaddingX;
        // The tail position is taken before the box is moved back inside the viewport, so the tail
        // stays under the anchor while the box shifts.
        int textX = labelLeft + (labelRight - labelLeft) / 2;

        if (labelLeft < viewportStartX) {
            int diff = viewportStartX - labelLeft;

            labelLeft += diff;
            labelRight += diff;
        }

        if (labelRight > viewportStopX) {
            int diff = labelRight - viewportStopX;

            labelLeft -= diff;
            labelRight -= diff;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trimmerColor);
        // setColor also sets alpha, so the fade alpha must be applied after it.
        paint.setAlpha(timeFloaterAlpha);

        if (cornerRadius > 0) {
            rectScratch.left = labelLeft;
            rectScratch.top = boxTop;
            rectScratch.right = labelRight;
            rectScratch.bottom = boxBottom;

            canvas.drawRoundRect(rectScratch, cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(labelLeft, boxTop, labelRight, boxBottom, paint);
        }

        if (floaterPath != null) {
            // The tail is kept within the viewport, inset by the corner radius.
            float tailLeft = textX - pathWidth / 2, tailRight = textX + pathWidth / 2;
            float contentLeft = viewportStartX + cornerRadius,
                contentRight = viewportStopX - cornerRadius;
            if (tailLeft < contentLeft) {
                textX += contentLeft - tailLeft;
            }

            if (tailRight > contentRight) {
                textX -= tailRight - contentRight;
            }

            canvas.save();
            // The path's tip is at its origin and its base at -floaterTail, so this puts the base
            // on the box bottom with the tip pointing down.
            canvas.translate(textX, boxBottom + pathHeight);
            canvas.drawPath(floaterPath, paint);
            canvas.restore();
        }

        labelPaint.setAlpha(timeFloaterAlpha);
        // Text is centered within the reserved labelWidth of the moved box, with its baseline
        // labelPaddingY above the box bottom.
        canvas.drawText(t, labelLeft + labelPaddingX + (labelWidth - w) / 2,
            boxBottom - labelPaddingY, labelPaint);

        // Restores full opacity so shapes drawn later are not faded.
        paint.setAlpha(255);
    }

    private void drawCursor(Canvas canvas, int x, int top, int startX, int bottom, int stopX) {
        // With x inside the range the bar is cursorWidth wide and centered on x; the black
        // rectangle below adds a 2 px outline on each side.
        int left = Math.max(x, startX - halfStroke) - cursorWidth / 2,
            right = Math.min(x, stopX + halfStroke) + cursorWidth / 2;

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.BLACK);
        canvas.drawRect(left - 2, top, right + 2, bottom, paint);

        paint.setColor(currentTimeColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void fillBackground(Canvas canvas, int y, int width, int x, int getHeight) {
        // Fills the rectangle from (y, width) to (x, getHeight), taken as left, top, right and
        // bottom, with dimColor.
        paint.setColor(dimColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(y, width, x, getHeight, paint);
    }

    /** Finds the cached frame at or just before the given time; frames are sorted by time. */
    private Bitmap findFrame(long timestamp, long[] frameTimestamp, int quality) {
        // Linear scan: an exact time match wins; at the first later frame the one before it is
        // used. With frames at 1000 and 3000, asking for 2000 gives the frame at 1000. If the
        // first frame is already later, or every frame is earlier, nothing is found, unless
        // quality is 1, in which case the first frame stands in.
        int start = -1, count = frames.size();

        for (int i = 0; i < count; ++i) {
            Frame frame = frames.get(i);
            long d = frame.timestamp;

            if (timestamp == d) {
                start = i;
                break;
            }

            if (d > timestamp) {
                if (i > 0) {
                    start = i - 1;
                    break;
                }

                break;
            }
        }

        if (start == -1 && quality == 1 && count > 0) {
            start = 0;
        }

        if (start >= 0) {
            Frame frame = frames.get(start);

            frameTimestamp[0] = frame.timestamp;
            return frame.thumbnail;
        }

        // MIN_VALUE differs from the time drawTicks asked for, so the caller goes on to request
        // that frame.
        frameTimestamp[0] = Long.MIN_VALUE;
        return null;
    }

    private void requestFrame(long time, int quality, int frameWidth, int frameHeight) {
        // The checks run in order, and each one stops the request: no delegate, finger down,
        // known-empty time, already pending, two already pending.
        if (delegate == null) {
            return;
        }

        if (pressed) {
            return;
        }

        if (ignoredTimes.contains(time)) {
            return;
        }

        if (frameCache.get(time, null) != null) {
            return;
        }

        // at most two requests pending at a time
        if (frameCache.size() >= 2) {
            return;
        }

        Frame frame = new Frame(time, quality, null);

        // The request is stored before the delegate call, so a putFrame made during that call
        // finds and removes it.
        frameCache.put(time, frame);
        delegate.requestFrame(this, frame, time, frameWidth, frameHeight);
    }

    private String formatTime(long timestamp) {
        // Divides the time by 1,000,000, then prints minutes and two-digit seconds, e.g.
        // 125,400,000 gives "2:05"; -1 gives "0:00".
        timestamp /= 1000000L;

        return String.format(Locale.US, "%d:%02d", timestamp / 60, timestamp % 60);
    }

    private void cancelZoomAnimation() {
        if (zoomAnimator != null) {
            // Cancelling calls back into onAnimationEnd, which clears the field.
            zoomAnimator.cancel();
        }
    }

    private void animateZoom(float zoomFactor, long timeAnchor) {
        cancelZoomAnimation();

        zoomTargetTime = timeAnchor;

        // Animates the "dragZoomFactor" property through setDragZoomFactor, so each frame re-zooms
        // around zoomTargetTime, which is set first so the first frame uses the new anchor.
        zoomAnimator = ObjectAnimator.ofFloat(this, "dragZoomFactor", this.zoomFactor, zoomFactor);
        zoomAnimator.setDuration(300);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    private void cancelTrimmerCallbacks() {
        if (trimmerHandler != null) {
            // Removing every message and dropping the handler means a later schedule starts fresh.
            trimmerHandler.removeCallbacksAndMessages(null);
            trimmerHandler = null;
        }
    }

    private void scheduleTrimmerReset() {
        // Enlarges the handle and fades the label in 330 ms after touch-down unless a move or lift
        // cancels it first.
        trimmerHandler = new Handler();
        trimmerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetTrimmer();
            }
        }, 330);
    }

    private void notifyRangeTap(int x, int y) {
        // Hit-tests again when the timer fires, against the range as it is then.
        if (hitTest(x, y) == 3 && delegate != null) {
            delegate.onTimeRangeTapped(this);
        }
    }

    private void notifyDragEnd(int x, int y) {
        // Touches without a target end with no delegate call.
        if (dragTarget == 0) {
            return;
        }

        if (delegate != null) {
            delegate.onTimeRangeChangeEnd(this);
        }

        // Also stops any auto-scroll chain that is running.
        cancelScrollCallbacks();
    }

    private void cancelFloaterCallbacks() {
        if (floaterHandler != null) {
            floaterHandler.removeCallbacksAndMessages(null);
            floaterHandler = null;
        }
    }

    /** After holding still for a second, ends the drag and zooms in on the dragged handle. */
    private void scheduleFinishTrim(final int x, final int y) {
        // Each move cancels and re-arms this, so it fires only after a full second with no move
        // event. A moving body drag gets only its end notice and FINISH_TAP; a handle also zooms
        // to 2 on its edge, whether or not it had moved.
        floaterHandler = new Handler();
        floaterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelTapCallbacks();
                floaterHandler = null;
                if (touchState == TOUCH_STATE_MOVING) {
                    notifyDragEnd(x, y);
                    touchState = TOUCH_STATE_FINISH_TAP;
                }
                if (dragTarget == 1 || dragTarget == 2) {
                    touchState = TOUCH_STATE_FINISH_TAP;
                    finishTrim(x, y);
                }
            }
        }, 1000);
    }

    private void finishTrim(int x, int y) {
        // finishTrim is called only for handles here, so the zoom anchors on that handle's time.
        long timestamp;

        switch (dragTarget) {
            default:
                timestamp = screenToTime(x);
                break;

            case 1:
            case 2:
                timestamp = timeForHandle(dragTarget);
                break;
        }

        // Stopping auto-scroll first keeps it from changing scrollOffset while the zoom also sets
        // it.
        cancelScrollCallbacks();
        animateZoom(2, timestamp);
    }

    private void cancelTapCallbacks() {
        // tapCount is reset only when a tap timer was pending.
        if (tapHandler != null) {
            tapCount = 0;
            tapHandler.removeCallbacksAndMessages(null);
            tapHandler = null;
        }
    }

    /** A single tap notifies a range tap, a double tap swaps between the previous and current range. */
    private void scheduleTapAction(final int x, final int y) {
        // The window opens at the first lift and is not renewed by later ones. One lift means a
        // range tap, two mean a swap, and three or more do nothing.
        tapHandler = new Handler();
        tapHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchState = TOUCH_STATE_TAPPING;

                if (tapCount == 1) {
                    notifyRangeTap(x, y);
                } else if (tapCount == 2) {
                    commitRangeSwap(x, y);
                }

                touchState = TOUCH_STATE_IDLE;
                tapCount = 0;
                tapHandler = null;
            }
        }, 250);
    }

    private void resetTrimmer() {
        // A dragged handle grows to full size; a body drag or no target shrinks the handles to 0;
        // either way the time label fades in.
        if (!trimmersHidden) {
            int radius;

            switch (dragTarget) {
                case 1:
                case 2:
                    radius = defaultTrimmerRadius;
                    break;

                default:
                    radius = 0;
            }

            animateTrimmerRadius(radius);
        }

        animateFloaterAlpha(255);
    }

    private void showTrimmers() {
        // Returns the handles to resting size and fades the label out; onTouchUp calls it on every
        // lift.
        if (!trimmersHidden) {
            animateTrimmerRadius(trimmerRadiusNormal);
        }

        animateFloaterAlpha(0);
    }

    private void updateDrag(int x, int y) {
        // The finger x, less dragOffset, becomes a time clamped to [0, maximumDuration]. drag
        // holds the direction (-1 or 1) and etime the time of the leading edge.
        long ts, startWas = timeRangeStart, stopWas = timeRangeStop;
        int ex;
        int sx;
        long etime = 0;
        byte drag = 0;
        boolean pan = false;
        boolean scroll;

        cancelScrollCallbacks();

        switch (dragTarget) {
            case 3:
                // A body drag keeps the width: range 2000 to 5000 with a maximum of 10000, moved
                // to 8000, would stop at 11000, so it becomes 7000 to 10000.
                long width = timeRangeStop - timeRangeStart;

                ts = Math.max(Math.min(screenToTime(x - dragOffset), maximumDuration), 0);

                long stop = ts + width;

                if (stop > maximumDuration) {
                    ts = maximumDuration - width;
                    stop = maximumDuration;
                }

                if (ts != timeRangeStart || stop != timeRangeStop) {
                    drag = ts < timeRangeStart ? (byte)-1 : 1;
                    etime = ts < timeRangeStart ? ts : stop;

                    timeRangeStart = ts;
                    timeRangeStop = stop;
                    pan = true;
                }

                break;

            case 2:
                ts = Math.max(Math.min(screenToTime(x - dragOffset), maximumDuration), 0);
                if (minimumTimeRangeDuration > 0) {
                    // Keeps stop at least the minimum span past start.
                    ts = Math.max(ts, timeRangeStart + minimumTimeRangeDuration);
                }

                // Only possible when the minimum is 0: dragging stop past start hands the drag to
                // the start handle, keeping the same dragOffset.
                if (ts < timeRangeStart) {
                    dragTarget = 1;
                    updateDrag(x, y);
                    return;
                }

                if (ts != timeRangeStop) {
                    drag = ts < timeRangeStop ? (byte)-1 : 1;
                    timeRangeStop = ts;
                    etime = ts;
                    pan = true;
                }

                break;

            case 1:
                ts = Math.max(Math.min(screenToTime(x - dragOffset), maximumDuration), 0);
                if (minimumTimeRangeDuration > 0) {
                    // e.g. stop 9000 with a minimum of 3000 keeps start at or below 6000.
                    ts = Math.min(ts, timeRangeStop - minimumTimeRangeDuration);
                }

                if (ts > timeRangeStop) {
                    dragTarget = 2;
                    updateDrag(x, y);
                    return;
                }

                if (ts != timeRangeStart) {
                    drag = ts < timeRangeStart ? (byte)-1 : 1;
                    timeRangeStart = ts;
                    etime = ts;
                    pan = true;
                }

                break;

            default:
                break;
        }

        // Nothing happens when the clamped time left the range unchanged.
        if (pan) {
            if (delegate != null) {
                delegate.onTimeRangeChanged(this, timeRangeStart, timeRangeStop);
            }

            ex = timeToPixels(etime);
            sx = contentToScreen(ex);

            // auto-scroll when the moving edge gets close to the side of the viewport it moves towards
            int edge = drag < 0 ? viewportStartX : viewportStopX;
            // Example with a threshold of 90: moving right with the leading edge within 90 px of
            // viewportStopX, or past it, scrolls.
            scroll = (drag < 0 && sx <= edge + edgeThreshold) || (drag > 0 && sx > edge - edgeThreshold);

            if (scroll) {
                // Targets a content position one threshold beyond the leading edge, in the
                // direction of motion.
                int offset = drag < 0 ? ex - edgeThreshold : ex + edgeThreshold;

                autoScroll(offset, scrollStep * drag);
            } else {
                Math.min(startWas, timeRangeStart);
                Math.max(stopWas, timeRangeStop);
                Math.max(defaultTrimmerRadius, labelWidth);

                invalidate();
            }
        }
    }

    private void autoScroll(final int targetX, final int direction) {
        // Brings the target on screen at once; the repeats below only move the scroll and leave
        // the range alone, so the next move event maps the finger against the new scroll.
        scrollToX(targetX);

        if (direction == 0) {
            return;
        }

        // Per-tick step is direction integer-divided by 34, e.g. 360 gives 10 px.
        final int delta = direction / (int)Math.max(34L, 1L);

        int offset = scrollOffset + delta,
            viewWidth = viewportStopX - viewportStartX,
            maxScroll = Math.max(timeToPixels(maximumDuration) - viewWidth, 0);

        // Repeats leftwards while the next offset stays above 0 and the content can scroll, or
        // rightwards while it stays below maxScroll; otherwise the chain ends.
        if (((delta < 0 && offset > 0) && maxScroll > 0) || (delta > 0 && offset < maxScroll)) {
            if (scrollHandler == null) {
                scrollHandler = new Handler();
            }

            // Re-posts itself every 30 ms with the target moved by delta; updateDrag cancels the
            // chain on each move and may start a new one.
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoScroll(targetX + delta, direction);
                }
            }, 30);
        } else {
            cancelScrollCallbacks();
        }
    }

    /** Scrolls just enough to bring the given content position into the viewport. */
    private void scrollToX(int contentX) {
        // Scrolls only by the overflow, e.g. viewport 24 to 324 with the target at 350 scrolls by
        // 26.
        int screenX = contentToScreen(contentX);
        int overflow;

        if (screenX < viewportStartX) {
            overflow = screenX - viewportStartX;
        } else if (screenX > viewportStopX) {
            overflow = screenX - viewportStopX;
        } else {
            overflow = 0;
        }

        setTimelineViewportOrigin(scrollOffset + overflow);
    }

    private void cancelScrollCallbacks() {
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
    }

    private void onTouchMove(int x, int y) {
        // Only horizontal motion past tapSlop turns a touch into a drag, from IDLE or after a
        // hold.
        if (touchState == TOUCH_STATE_IDLE || touchState == TOUCH_STATE_FINISH_TAP) {
            if (x < touchDownX - tapSlop || x > touchDownX + tapSlop) {
                touchState = TOUCH_STATE_MOVING;

                beginTrimDrag(x, y);
            }
        }

        // Once a touch is no longer idle, moving cancels the pending hold, the handle growth and
        // any tap timer.
        if (touchState != TOUCH_STATE_IDLE) {
            cancelFloaterCallbacks();
            cancelTrimmerCallbacks();
            cancelTapCallbacks();
        }

        switch (touchState) {
            case TOUCH_STATE_MOVING:
                // While dragging, each move applies the drag and restarts the one-second hold
                // timer.
                updateDrag(x, y);
                scheduleFinishTrim(x, y);
                break;
        }
    }

    private void beginTrimDrag(int x, int y) {
        // A touch without a target still enters MOVING, but updateDrag ignores it.
        if (dragTarget == 0) {
            return;
        }
        long timestamp = timeForHandle(dragTarget);

        // For a body drag the offset is measured from the start edge.
        dragOffset = x - timeToX(timestamp);

        // The undo point is the range last set by the owner through the setters, not one left by
        // earlier drags; a new drag clears any redo.
        savedStart = lastStart;
        savedStop = lastStop;

        undoReady = true;
        redoReady = false;

        if (delegate != null) {
            delegate.onTimeRangeChangeBegin(this);
        }

        // Enlarges the handle at once instead of waiting for the 330 ms timer.
        resetTrimmer();
        cancelScrollCallbacks();
    }


    private void onTouchUp(int x, int y) {
        switch (touchState) {
            case TOUCH_STATE_IDLE:
                // A lift without a drag counts as a tap; only the first lift opens the 250 ms
                // window, and later ones just raise the count.
                tapCount++;

                if (tapCount == 1) {
                    scheduleTapAction(x, y);
                }
                break;

            case TOUCH_STATE_MOVING:
                notifyDragEnd(x, y);
                touchState = TOUCH_STATE_IDLE;
                break;

            default:
                touchState = TOUCH_STATE_IDLE;
                break;
        }

        // Drops the hold and handle-growth timers so they cannot fire after the finger is up.
        cancelTrimmerCallbacks();
        cancelFloaterCallbacks();

        // Zooms back out around the dragged handle's time; with no target the anchor -1 is pinned
        // to the viewport start by clampedX.
        if (getZoomFactor() > 1) {
            animateZoom(1, timeForHandle(dragTarget));
        }

        showTrimmers();

        // Clearing pressed lets requests resume on the redraw that follows.
        pressed = false;
        invalidate();
    }

    /** Toggles between the range before the last drag and the current one. */
    private void commitRangeSwap(int x, int y) {
        // Undo restores the saved range and keeps the current one for redo; redo does the reverse,
        // so double taps alternate. Example: after dragging 1000-4000 to 2000-6000, one double tap
        // gives 1000-4000 and the next gives 2000-6000 again. With neither flag set nothing
        // changes.
        long start = timeRangeStart, stop = timeRangeStop;

        if (undoReady) {
            start = savedStart;
            stop = savedStop;

            undoReady = false;

            swapStart = timeRangeStart;
            swapStop = timeRangeStop;

            redoReady = true;
        } else if (redoReady) {
            start = swapStart;
            stop = swapStop;

            redoReady = false;

            savedStart = timeRangeStart;
            savedStop = timeRangeStop;

            undoReady = true;
        }

        if (start != timeRangeStart || stop != timeRangeStop) {
            // The delegate gets the same begin, change, end sequence as a drag.
            if (delegate != null) {
                delegate.onTimeRangeChangeBegin(this);
            }

            timeRangeStart = start;
            timeRangeStop = stop;

            if (delegate != null) {
                delegate.onTimeRangeChanged(this, start, stop);
                delegate.onTimeRangeChangeEnd(this);
            }

            invalidate();
        }
    }

    /**
     * Holds the pending 250 ms tap action; null when no tap window is open.
     */
    private Handler tapHandler;

    /**
     * Lays out first so hit tests and conversions use current geometry even before the first draw;
     * returning true keeps the rest of the gesture coming here. ACTION_CANCEL follows the touch-up
     * path.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        computeLayout();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown((int)event.getX(), (int)event.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp((int)event.getX(), (int)event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                onTouchMove((int)event.getX(), (int)event.getY());
                break;
        }

        return true;
    }

    private void onTouchDown(int x, int y) {
        // tapCount is not reset here, so a second touch within the tap window adds to the count.
        touchState = TOUCH_STATE_IDLE;
        touchDownX = x;
        dragTarget = hitTest(x, y);
        pressed = true;

        // With a target, arms the 330 ms handle growth and the one-second hold.
        if (dragTarget != 0) {
            scheduleTrimmerReset();
            scheduleFinishTrim(x, y);
        }
    }

    private void cancelFloaterAnimation() {
        if (floaterAlphaAnimator != null) {
            floaterAlphaAnimator.cancel();
        }
    }

    private void cancelTrimmerAnimation() {
        if (trimmerRadiusAnimator != null) {
            trimmerRadiusAnimator.cancel();
        }
    }

    private void animateFloaterAlpha(int alpha) {
        // The animator calls setTimeFloaterAlpha by property name, so that public setter has to
        // keep that name; starting from the current value lets an interrupted fade continue
        // without a jump.
        cancelFloaterAnimation();

        floaterAlphaAnimator = ObjectAnimator.ofInt(this, "timeFloaterAlpha", timeFloaterAlpha, alpha);
        floaterAlphaAnimator.setDuration(300);
        floaterAlphaAnimator.addListener(this);
        floaterAlphaAnimator.start();
    }

    private void animateTrimmerRadius(int radius) {
        cancelTrimmerAnimation();

        // Drives setTrimmerHandleRadius by property name over 300 ms, starting from the current
        // radius.
        trimmerRadiusAnimator = ObjectAnimator.ofInt(this, "trimmerHandleRadius", trimmerHandleRadius, radius);
        trimmerRadiusAnimator.setDuration(300);
        trimmerRadiusAnimator.addListener(this);
        trimmerRadiusAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels requests still pending; frames already delivered stay in the list.
        releaseFrames();
        super.onDetachedFromWindow();
    }

    /** Cancels all pending frame requests. */
    private void releaseFrames() {
        // Clears the pending map even with no delegate; a putFrame that arrives later still puts
        // its frame into the list.
        if (delegate != null) {
            int count = frameCache.size();

            for (int i = 0; i < count; ++i) {
                Frame frame = frameCache.valueAt(i);

                delegate.cancelFrameRequest(this, frame);
            }
        }

        frameCache.clear();
    }

    private void invalidateLayout() {
        // Pending requests were sized for the old cell, so they are cancelled; the geometry is
        // rebuilt on the next draw or touch.
        releaseFrames();

        layoutValid = false;
        invalidate();
    }

    private void computeLayout() {
        if (layoutValid) {
            return;
        }

        // Left, right, top and bottom padding; the client area is what they leave, never below 0.
        int clientLeft = getPaddingLeft();
        int clientRight = getPaddingRight();
        int clientTop = getPaddingTop();
        int clientBottom = getPaddingBottom();
        int labelBlockHeight = 0;
        int paintHeight = 0;
        int paintWidth = 0;

        int clientWidth = Math.max(getWidth() - clientLeft - clientRight, 0);
        int clientHeight = Math.max(getHeight() - clientTop - clientBottom, 0);

        // measure the largest glyph that can appear in a time label
        for (int i = 11; i >= 0; --i) {
            labelPaint.getTextBounds("0123456789:.", i, i + 1, textBounds);

            labelBlockHeight = Math.max(labelBlockHeight, textBounds.height());
            paintWidth = Math.max(paintWidth, textBounds.width());
        }

        // e.g. a maximum that formats as "12:34" reserves 5 times the widest glyph.
        labelWidth = formatTime(maximumDuration).length() * paintWidth;
        labelHeight = labelBlockHeight;

        labelBlockHeight += labelPaddingY * 2;
        paintHeight = bottomMargin + labelBlockHeight;

        // Tail height is 1.25 times the vertical padding and its base 1.9 times that; the tail is
        // skipped when either is 2 px or less.
        float floaterTail = (labelPaddingY * 1.25f);
        float arrowLength = floaterTail * 1.9f;

        if (floaterTail > 2 && arrowLength > 2) {
            floaterPath = new Path();
            floaterPath.moveTo(0, 0);
            floaterPath.lineTo(arrowLength / 2, -floaterTail);
            floaterPath.lineTo(-arrowLength / 2, -floaterTail);
            floaterPath.close();
            pathWidth = arrowLength;
            pathHeight = floaterTail;
        } else {
            floaterPath = null;
            pathWidth = 0;
            pathHeight = 0;
        }

        // The strip starts below the label block (margin, text and both paddings) and one stroke
        // width; it ends one stroke width above the bottom padding, so the frame stroke fits.
        viewportTop = paintHeight + clientTop + trimmerStrokeWidth;
        viewportBottom = clientTop + clientHeight - trimmerStrokeWidth;

        cellHeight = (int)((viewportBottom - viewportTop) / cellAspectRatio);

        trimmerRadiusNormal = (int)(defaultTrimmerRadius * 0.75f);
        trimmerHandleRadius = trimmersHidden ? 0 : trimmerRadiusNormal;

        // The timeline is narrower than the client area by two handle radii and centered, e.g. 400
        // px with radius 36 gives 328 px starting 36 px in.
        int timelineViewportWidth = Math.max(clientWidth - defaultTrimmerRadius * 2, 0);
        msPerPixel = timelineViewportWidth > 0 ? maximumDuration / (double)timelineViewportWidth : 0;
        pixelsPerMs = maximumDuration > 0 ? timelineViewportWidth / (double)maximumDuration : 0;
        // The time that one cell width covers at zoom 1, so cells tile the timeline.
        gridStepTime = (long)(cellHeight * msPerPixel);

        int timelineViewportStartX = clientLeft + (clientWidth - timelineViewportWidth) / 2;
        viewportStartX = timelineViewportStartX;

        viewportStopX = viewportStartX + timelineViewportWidth;

        zoomAnchorTime = 0;

        layoutValid = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only a change of size or position forces the geometry to be rebuilt; a redraw is always
        // asked for.
        if (changed) {
            invalidateLayout();
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as they are in every measure mode, so wrap_content gets the
        // parent's offered size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec));
    }

    private void setTimelineViewportOrigin(int value) {
        // The early return compares the unclamped value; the range is 0 up to the zoomed timeline
        // width minus the viewport width, which is at or near 0 at zoom 1 and about one viewport
        // width at zoom 2.
        if (value == scrollOffset) {
            return;
        }

        int timelineWidth = timeToPixels(maximumDuration),
            viewportWidth = viewportStopX - viewportStartX;
        int maxScroll = Math.max(timelineWidth - viewportWidth, 0);

        scrollOffset = value < 0 ? 0 : (value > maxScroll ? maxScroll : value);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers, bottom to top: dim background, thumbnails, shading outside the range, cursor,
        // frame and handles, time label, edge fades.
        super.onDraw(canvas);

        long timestamp;

        if (maximumDuration == 0) {
            return;
        }

        computeLayout();

        int startPixels = timeToX(timeRangeStart);
        int stopPixels = timeToX(timeRangeStop);
        // Clamped edges are used for the shading and the label; the frame and cursor get the raw
        // ones, so off-screen edges are clipped rather than pinned.
        int startX = Math.max(Math.min(startPixels, viewportStopX), viewportStartX);
        int stopX = Math.max(Math.min(stopPixels, viewportStopX), viewportStartX);
        int left = viewportStartX - trimmerStrokeWidth;
        int top = viewportTop - trimmerStrokeWidth;
        int right = viewportStopX + trimmerStrokeWidth;
        int bottom = viewportBottom + trimmerStrokeWidth;

        paint.setAlpha(255);
        fillBackground(canvas, left, top, right, bottom);

        drawGrid(canvas); // draws frames under the borders

        // Shades the part before the range only when the range starts inside the viewport, and
        // below the part after it only when it ends inside.
        if (startPixels > viewportStartX) {
            fillRange(canvas, viewportStartX, viewportTop, startX, viewportBottom);
        }

        if (stopPixels < viewportStopX) {
            fillRange(canvas, stopX, viewportTop, viewportStopX, viewportBottom);
        }

        timestamp = currentTimeMark;
        if (timestamp >= 0) {
            int x = timeToX(timestamp);
            drawCursor(canvas, x, viewportTop, startPixels, viewportBottom, stopPixels);
        }

        drawSelection(canvas, viewportTop, startPixels, viewportBottom, stopPixels);

        if (timeFloaterAlpha > 0) {
            // The label sits above the top of the frame stroke.
            drawFloater(canvas, startX, stopX, viewportTop - halfStroke);
        }

        int viewWidth = viewportStopX - viewportStartX,
            maxScroll = Math.max(timeToPixels(maximumDuration) - viewWidth, 0);

        // Fades show which directions can still scroll, and only when the zoomed timeline is wider
        // than the viewport.
        if (maxScroll > 0) {
            if (scrollOffset > 0) {
                leftFade.setBounds(left, top, left + fadeWidth, bottom);
                leftFade.draw(canvas);
            }

            if (scrollOffset < maxScroll) {
                rightFade.setBounds(right - fadeWidth, top, right, bottom);
                rightFade.draw(canvas);
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clears only the field still holding this animator, so a late end from one that was
        // already replaced does not clear the new one.
        if (animation == trimmerRadiusAnimator) {
            trimmerRadiusAnimator = null;
        } else if (animation == floaterAlphaAnimator) {
            floaterAlphaAnimator = null;
        } else if (animation == zoomAnimator) {
            zoomAnimator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    public com.altarel.IMP.ui.view.TimeRangeSelectorView.Delegate getDelegate() {
        return delegate;
    }

    public long getMaximumDuration() {
        return maximumDuration;
    }

    public void setDelegate(com.altarel.IMP.ui.view.TimeRangeSelectorView.Delegate delegate) {
        this.delegate = delegate;
    }

    public void setMaximumDuration(long maximumDuration) {
        // A new duration changes the time-to-pixel scale, so the layout is rebuilt; the current
        // range is not re-clamped to it.
        if (this.maximumDuration != maximumDuration) {
            this.maximumDuration = maximumDuration;

            invalidateLayout();
        }
    }

    public long getTimeRangeStart() {
        return timeRangeStart;
    }

    public long getTimeRangeStop() {
        return timeRangeStop;
    }

    public void setCurrentTimeMark(long timestamp) {
        // Any negative value hides the cursor; nothing is redrawn unless the value changes.
        if (currentTimeMark != timestamp) {
            timeToX(currentTimeMark);
            timeToX(timestamp);
            getHeight();

            currentTimeMark = timestamp;

            invalidate();
        }
    }

    public long getCurrentTimeMark() {
        return currentTimeMark;
    }

    public float getCellAspectRatio() {
        return cellAspectRatio;
    }

    public void setCellAspectRatio(float cellAspectRatio) {
        // Cell width is the strip height divided by this, so a larger ratio gives narrower cells
        // and more thumbnails.
        if (this.cellAspectRatio != cellAspectRatio) {
            this.cellAspectRatio = cellAspectRatio;

            invalidateLayout();
        }
    }

    public void setMinimumTimeRangeDuration(long minimumTimeRangeDuration) {
        // A negative value is stored as 0, which disables the limit; the current range is not
        // adjusted to it.
        if (this.minimumTimeRangeDuration != minimumTimeRangeDuration) {
            this.minimumTimeRangeDuration = Math.max(minimumTimeRangeDuration, 0);
        }
    }

    public final int getTimeFloaterAlpha() {
        return timeFloaterAlpha;
    }

    public final void setTimeFloaterAlpha(int timeFloaterAlpha) {
        // Target of the label fade animator; every change redraws.
        if (timeFloaterAlpha != this.timeFloaterAlpha) {
            this.timeFloaterAlpha = timeFloaterAlpha;
            invalidate();
        }
    }

    public long getMinimumTimeRangeDuration() {
        return minimumTimeRangeDuration;
    }

    public final float getDragZoomFactor() {
        // Property pair for animateZoom's "dragZoomFactor" animator; each set re-zooms around
        // zoomTargetTime.
        return getZoomFactor();
    }

    public final void setDragZoomFactor(float factor) {
        zoomAt(factor, zoomTargetTime);
    }

    public final int getTrimmerHandleRadius() {
        return trimmerHandleRadius;
    }

    public final void setTrimmerHandleRadius(int trimmerHandleRadius) {
        // Target of the handle-size animator; every change redraws.
        if (trimmerHandleRadius != this.trimmerHandleRadius) {
            this.trimmerHandleRadius = trimmerHandleRadius;
            invalidate();
        }
    }

    public void hideTrimmers() {
        // Also makes hitTest ignore the handle zones, so only body drags remain.
        trimmersHidden = true;
        animateTrimmerRadius(0);
    }

    public void restoreTrimmers() {
        int radius;

        // Mid-drag on a handle the handles return at full size; otherwise at resting size.
        if (touchState == TOUCH_STATE_MOVING) {
            switch (dragTarget) {
                case 1:
                case 2:
                    radius = defaultTrimmerRadius;
                    break;

                default:
                    radius = trimmerRadiusNormal;
            }
        } else {
            radius = trimmerRadiusNormal;
        }

        trimmersHidden = false;
        animateTrimmerRadius(radius);
    }

    /** Delivers the bitmap for a requested frame; a null bitmap marks that time as unavailable. */
    public void putFrame(Object key, Bitmap bitmap) {
        // The key has to be the Frame given to requestFrame, or the cast fails. The pending entry
        // is dropped by its time; the frame is then inserted in time order, or replaces an entry
        // at the same time, e.g. adding 2000 to [1000, 3000] stops at index 1 and gives [1000,
        // 2000, 3000]. invalidate requires the UI thread.
        Frame frame = (Frame)key;
        long timestamp = frame.timestamp;
        int count = frames.size();

        frameCache.remove(timestamp);

        if (bitmap != null) {
            int index;
            boolean found = false;

            for (index = 0; index < count; ++index) {
                Frame d = frames.get(index);
                long s = d.timestamp;

                if (s == timestamp) {
                    found = true;
                    break;
                }

                if (s > timestamp) {
                    break;
                }
            }

            frame.thumbnail = bitmap;

            if (found) {
                frames.set(index, frame);
            } else {
                frames.add(index, frame);
            }
        } else {
            // A null bitmap marks the time as empty, so requestFrame will not ask for it again.
            ignoredTimes.add(timestamp);
        }

        invalidate();
    }
}
