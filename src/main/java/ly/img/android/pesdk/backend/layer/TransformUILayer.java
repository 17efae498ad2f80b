/*
 * Draws the crop frame over the editor view and turns touch gestures into changes of the crop rect
 * held in TransformSettings. A checkpoint event snapshots the layer matrix chunk into
 * transformCopy. If a single finger lands within TOUCH_RADIUS of a corner of the padded crop rect,
 * that corner is grabbed. Later move events either drag the grabbed corner, clamped to viewBounds
 * in image space, or pan and pinch the whole rect from the recorded start values. Each change is
 * written to TransformSettings, the view is refit through EditorShowState, and updateChunk is
 * called. Start values and transformCopy live across events, so a checkpoint must come before the
 * moves of a gesture.
 */
package ly.img.android.pesdk.backend.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.layer.base.ChunkLayerBase;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix;
import ly.img.android.pesdk.backend.model.constant.RectEdge;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateObservable;
import ly.img.android.pesdk.utils.GeometryUtils2;
import ly.img.android.pesdk.utils.ScreenEvent;

/**
 * Shows the UI for transformations like cropping.
 */
public class TransformUILayer extends ChunkLayerBase {
    /**
     * Colors are packed ARGB ints as Paint.setColor takes them; these statics are not final, so
     * changing one affects every instance at its next draw.
     */
    public static int FRAME_COLOR = 0x66FFFFFF;
    public static int CORNER_COLOR = 0xffffffff;
    public static int GRID_COLOR = 0x99FFFFFF;
    public static int OVERLAY_COLOR = 0xAA000000;
    /**
     * Sizes marked dp are multiplied by density where used, e.g. TOUCH_RADIUS 40 at density 2
     * gives 80 px.
     */
    public static float CORNER_STROKE_WIDTH = 2; //dp
    public static float CIRCLE_STROKE_WIDTH = 2; //dp
    public static float GRID_STROKE_WIDTH = 1; //dp
    /**
     * The Y length and both handle sizes are computed from CORNER_LENGTH_X at class load, so later
     * changes to CORNER_LENGTH_X do not carry over; with the defaults, corner arms are 14 dp and
     * handle offset and length are 16 dp.
     */
    public static float CORNER_LENGTH_X = 10 + 4; //dp
    public static float CORNER_LENGTH_Y = CORNER_LENGTH_X; //dp
    public static float TOUCH_RADIUS = 40; //dp
    public static float PADDING = 40; //dp
    public static float HANDLE_OFFSET = CORNER_LENGTH_X + 2; //dp
    public static float HANDLE_LENGTH = CORNER_LENGTH_X + 2; //dp
    private final TransformSettings transformSettings;
    /**
     * Screen position where the gesture leg began: the grabbed corner or, without one, the crop
     * rect center.
     */
    private float startX, startY;
    private Rect viewBounds;
    private Paint strokePaint;
    /**
     * View scale captured at the checkpoint of a corner drag and passed to updateTransformation on
     * every move.
     */
    private float startScale = 1;
    private float scale = 1;
    private float[] translation = {0, 0};
    /**
     * Crop rect as it was at the checkpoint; pan and pinch moves rebuild the rect from it each
     * time, so offsets never pile up across move events.
     */
    private MultiRect startRect;
    /**
     * Copy of chunk taken at the checkpoint; corner drags map points through it and write the new
     * crop through it.
     */
    private TransformMatrix transformCopy;
    /**
     * Corner grabbed at the checkpoint, or null when the gesture pans and pinches the whole crop
     * rect.
     */
    private RectEdge activeEdge = null;
    private Path cornerPath;
    private Paint framePaint;
    /**
     * Scratch rect for applyEdgeMove, reused across moves instead of obtaining a new one each
     * time.
     */
    private MultiRect tempRect = MultiRect.obtainPermanent();
    /**
     * True until the first onTransformUpdate, which refits without constraints and clears it.
     */
    private boolean hasStarted = true;
    /**
     * Its CLEAR transfer mode erases pixels instead of painting them; drawCircleCutout uses it to
     * cut the circle.
     */
    private Paint clearPaint;

    public TransformUILayer(StateHandler stateHandler) {
        super(stateHandler);
        this.transformCopy = TransformMatrix.obtainPermanent();
        this.transformSettings = getStateHandler().getStateModel(TransformSettings.class);
        this.startRect = MultiRect.obtainPermanent();
        this.cornerPath = new Path();
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);

        this.framePaint = new Paint();
        this.framePaint.setAntiAlias(true);
        this.framePaint.setColor(FRAME_COLOR);
        this.framePaint.setStyle(Paint.Style.STROKE);
        // The frame stroke is one dp wide, scaled by density.
        this.framePaint.setStrokeWidth(density * 1);

        this.clearPaint = new Paint();
        this.clearPaint.setAntiAlias(true);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void applyState(EditorShowState editorShowState) {
        super.applyState(editorShowState);
    }

    @Override
    protected void onAttachedToUI(StateHandler stateHandler) {
        super.onAttachedToUI(stateHandler);

    }

    @Override
    protected void onDetachedFromUI(StateHandler stateHandler) {
        super.onDetachedFromUI(stateHandler);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Fits the crop rect, but only once both bound rects are non-empty, before the chunk is
        // rebuilt.
        refreshTransform(true, true);
        updateChunk();
    }

    /**
     * Writes a crop rect given in screen space back to TransformSettings, with transform used to
     * map it.
     */
    protected void applyRectToTransform(TransformMatrix transform, MultiRect rect) {
        transformSettings.applyTransformation(transform, rect);
    }

    @Override
    public void onScreenEvent(@NonNull ScreenEvent screenEvent) {
        super.onScreenEvent(screenEvent);
        ScreenEvent ev = screenEvent.getScreenEvent();
        // Screen events are ignored while the layer is detached.
        if (getAttached()) {
            float[] point;
            // Current crop rect, read by the checkpoint and pan branches and recycled after
            // whichever branch ran.
            MultiRect rect = transformSettings.obtainCropRect();
            // On release the crop rect is fitted to the stage with constraints applied.
            if (screenEvent.isRelease()) {
                MultiRect cropRect = transformSettings.obtainCropRect();
                applyRect(cropRect, true, true);
                cropRect.recycle();
            } else if (screenEvent.isCheckpoint()) {
                transformCopy.set(chunk);
                MultiRect boundRect = getTransformedRect(transformCopy);
                // Two or more fingers mean a pinch, so no corner is grabbed even when one is near.
                boolean isOverScale = screenEvent.getPointerCount() != 1;

                activeEdge = isOverScale ? null : findNearestEdge(boundRect, ev.getPosition(0));

                if (activeEdge != null) {
                    // The drag starts at the corner itself, not at the finger, so finger offsets
                    // are added to the exact corner position.
                    point = boundRect.getEdgePos(activeEdge);
                    startX = point[0];
                    startY = point[1];
                    startScale = getShowState().getScale();
                    transformCopy.set(chunk);
                    startRect.copyFrom(rect);
                } else {
                    // Pan and pinch use the crop rect center as the start point.
                    startX = rect.centerX();
                    startY = rect.centerY();
                    startRect.copyFrom(rect);
                }
                boundRect.recycle();
            } else {
                // The bound rect comes from the checkpoint snapshot, not the live chunk, so every
                // move is measured from the same reference.
                MultiRect boundRect = getTransformedRect(transformCopy);
                if (activeEdge != null) {
                    ScreenEvent.TransformDifference diff = ev.obtainTransformDifference();
                    // New corner position is the start corner plus the total finger offset since
                    // the checkpoint, e.g. start (100, 200) and offset (15, -5) give (115, 195).
                    point = new float[]{
                            startX + diff.xDiff, startY + diff.yDiff
                    };
                    diff.recycle();
                    // Moves the corner inside boundRect; true means a view bound held the corner
                    // back.
                    boolean isLimited = applyEdgeMove(transformCopy, boundRect, point, transformSettings.hasFixedAspectRatio());
                    // Stores the moved rect as the new crop rect in TransformSettings.
                    applyRectToTransform(transformCopy, boundRect);
                    // With a free aspect ratio, or when a fixed-ratio corner hit a limit, the view
                    // is adjusted using the corner and the finger point.
                    if (!transformSettings.hasFixedAspectRatio() || isLimited) {
                        float[] edgePoint = boundRect.getEdgePos(activeEdge);
                        // The corner is mapped from screen back to image space through the
                        // inverted snapshot, then through the crop transformation.
                        TransformMatrix canvasTransform = transformCopy.obtainInverted();
                        canvasTransform.mapPoints(edgePoint);
                        canvasTransform.recycle();

                        canvasTransform = transformSettings.getCropTransformation();
                        canvasTransform.mapPoints(edgePoint);
                        canvasTransform.recycle();


                        // Hands the checkpoint scale, the mapped corner and the finger point to
                        // EditorShowState.updateTransformation.
                        getShowState().updateTransformation(startScale, edgePoint, point);
                    }
                } else {
                    ScreenEvent.TransformDifference diff = screenEvent.obtainTransformDifference();
                    rect.copyFrom(startRect);
                    // Scales the start rect about its center by the inverse of the pinch scale,
                    // e.g. a pinch scale of 2 gives a factor of 0.5.
                    rect.scaleCenteredUniform(1 / diff.scale);
                    // The center moves opposite to the fingers: start center (300, 400) with
                    // offset (20, 10) becomes (280, 390).
                    rect.setCenter(startX - diff.xDiff, startY - diff.yDiff);
                    diff.recycle();
                    updateRect(rect);

                    MultiRect cropRect = transformSettings.obtainCropRect();
                    // Constraints stay off while the gesture runs; the release branch applies
                    // them.
                    applyRect(cropRect, true, false);
                    cropRect.recycle();
                }
                boundRect.recycle();
            }

            rect.recycle();
            updateChunk();
        }
    }

    /**
     * Moves activeEdge of boundRect to point, kept within viewBounds in image space. When
     * isLimited is true, the corner slides along the line to its opposite corner; otherwise the
     * corner and its neighbours are clamped pair by pair. Returns true only if a limit was applied
     * and the final corner is finite. A NaN or infinite corner leaves boundRect unchanged and
     * returns false.
     */
    private boolean applyEdgeMove(TransformMatrix transform, MultiRect boundRect, float[] point, boolean isLimited) {
        boolean hasAnyLimit = false;
        tempRect.copyFrom(boundRect);

        boolean hasProperPoint;
        if (isLimited) {
            // Keep the moved corner on the line to its opposite corner
            hasProperPoint = false;
            TransformMatrix imageTransform = transform.obtainInverted();
            float fixPoint[] = new float[4];
            // Each side is tested against the raw finger point in image space. For a crossed side,
            // the grabbed corner and its opposite corner are mapped to image space, the corner is
            // moved along their line onto that side, and then mapped back.
            for (SIDE limitSide : SIDE.values()) {
                fixPoint[0] = point[0];
                fixPoint[1] = point[1];
                imageTransform.mapPoints(fixPoint);
                if (limitSide.isOverLimit(fixPoint, viewBounds)) {
                    float[] a = tempRect.getEdgePos(activeEdge);
                    float[] b = tempRect.getEdgePos(activeEdge.opposite());
                    fixPoint[0] = a[0];
                    fixPoint[1] = a[1];
                    fixPoint[2] = b[0];
                    fixPoint[3] = b[1];
                    imageTransform.mapPoints(fixPoint);
                    limitSide.setLimit(fixPoint, viewBounds);
                    // A NaN or infinite result leaves the corner as it was for this side.
                    if (isFinite(fixPoint[0]) && isFinite(fixPoint[1])) {
                        transform.mapPoints(fixPoint);
                        tempRect.setEdgeValue(activeEdge, fixPoint[0], fixPoint[1]);
                        hasProperPoint = true;
                    }
                }
            }

            // No side was crossed, or each clamp gave a non-finite point, so the corner follows
            // the finger directly.
            if (!hasProperPoint) {
                tempRect.setEdgePoints(activeEdge, point);
            }

            imageTransform.recycle();
        } else {
            // Free aspect: the corner goes to the finger first, then three corner pairs are
            // clamped to viewBounds.
            tempRect.setEdgePoints(activeEdge, point);
            boolean edgesChanged;
            edgesChanged = clampEdges(transform, activeEdge.horizontalNeighborEdge(), activeEdge.horizontalNeighborEdge().verticalNeighborEdge(), tempRect);
            edgesChanged |= clampEdges(transform, activeEdge.verticalNeighborEdge(), activeEdge.verticalNeighborEdge().horizontalNeighborEdge(), tempRect);
            edgesChanged |= clampEdges(transform, activeEdge, activeEdge.opposite(), tempRect);
            hasProperPoint = edgesChanged;
        }
        float[] p = tempRect.getEdgePos(activeEdge);

        // Only a finite corner is copied back into boundRect.
        if (isFinite(p[0]) && isFinite(p[1])) {
            boundRect.setEdgePoints(activeEdge, p);
            hasAnyLimit = hasProperPoint;
        }
        return hasAnyLimit;
    }

    /**
     * Returns the corner of boundRect closest to vector within TOUCH_RADIUS dp, or null if none is
     * that close. At density 2 the limit is 80 px, so corners 50 px and 70 px away give the 50 px
     * one. On equal distances the earlier corner in RectEdge.EDGES wins.
     */
    public RectEdge findNearestEdge(MultiRect boundRect, float[] vector) {
        float minDistance = TOUCH_RADIUS * density;
        RectEdge nearestEdge = null;
        for (RectEdge edge : RectEdge.EDGES) {
            float[] edgePoint = boundRect.getEdgePos(edge);
            float distance = distance(vector, edgePoint);
            if (distance < minDistance) {
                minDistance = distance;
                nearestEdge = edge;
            }
        }
        return nearestEdge;
    }

    /**
     * Maps the baseEdge and secondEdge corners into image space. For each side of viewBounds that
     * the base corner crosses, the base corner is moved along the line through both corners onto
     * that side and mapped back into boundRect. Returns true if any side changed it; NaN or
     * infinite results are skipped.
     */
    public boolean clampEdges(TransformMatrix transform, RectEdge baseEdge, RectEdge secondEdge, MultiRect boundRect) {
        boolean hasAnyLimit = false;
        TransformMatrix imageTransform = transform.obtainInverted();
        float fixPoint[] = new float[4];
        for (SIDE limitSide : SIDE.values()) {
            float[] a = boundRect.getEdgePos(baseEdge);
            float[] b = boundRect.getEdgePos(secondEdge);
            fixPoint[0] = a[0];
            fixPoint[1] = a[1];
            fixPoint[2] = b[0];
            fixPoint[3] = b[1];
            imageTransform.mapPoints(fixPoint);
            if (limitSide.isOverLimit(fixPoint, viewBounds)) {
                limitSide.setLimit(fixPoint, viewBounds);
                if (isFinite(fixPoint[0]) && isFinite(fixPoint[1])) {
                    transform.mapPoints(fixPoint);
                    boundRect.setEdgeValue(baseEdge, fixPoint[0], fixPoint[1]);
                    hasAnyLimit = true;
                }
            }
        }

        imageTransform.recycle();
        return hasAnyLimit;
    }

    @Override
    public void onBoundsChanged(@NonNull Rect bounds) {
        // Keeps the passed Rect itself; clamping and frame drawing read it later, and
        // refreshTransform does nothing while it is null or empty.
        this.viewBounds = bounds;
    }

    /**
     * Runs only when viewBounds and the layer bounds both have positive width and height. It then
     * resets scale and translation, fits the crop rect to the stage (with constraints when
     * applyClamp is set) and calls notifyCropRectChanged.
     */
    private void refreshTransform(boolean snap, boolean applyClamp) {
        if (this.viewBounds != null
                && this.viewBounds.width() > 0
                && this.viewBounds.height() > 0
                && this.bounds.width() > 0
                && this.bounds.height() > 0) {

            this.scale = 1;
            this.translation[0] = 0;
            this.translation[1] = 0;

            MultiRect rect = this.transformSettings.obtainCropRect();

            applyRect(rect, snap, applyClamp);
            rect.recycle();

            this.transformSettings.notifyCropRectChanged();
        }
    }

    @Override
    public void onRelease2() {
        super.onRelease2();
        // The crop rect change is announced before the refit, and refreshTransform announces it
        // again if it runs.
        transformSettings.notifyCropRectChanged();
        this.refreshTransform(false, true);
        updateChunk();
    }

    private float distance(float[] a, float[] b) {
        float x = b[0] - a[0];
        float y = b[1] - a[1];
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The first call, and any call while detached, refits without constraints; later attached
     * calls apply them.
     */
    protected void onTransformUpdate() {
        if (!hasStarted && getAttached()) {
            refreshTransform(getAttached(), true);
        } else {
            hasStarted = false;
            refreshTransform(getAttached(), false);
        }
        updateChunk();
    }

    protected void requestRedraw() {
        updateChunk();
    }

    @Override
    public boolean handleTouchEvent(@NonNull ScreenEvent screenEvent) {
        return false;
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    protected void updateRect(MultiRect rect) {
        transformSettings.updateCropRect(rect);
    }

    /**
     * Maps the crop rect to the screen with endProperties, forces the fixed aspect ratio if one is
     * set, then grows the rect by PADDING dp per side. At density 3, a 300 px wide rect becomes
     * 540 px. The caller must recycle the result.
     */
    private MultiRect getTransformedRect(TransformMatrix endProperties) {
        MultiRect rect = transformSettings.getTransformedCropRect(MultiRect.obtain(), endProperties);
        if (transformSettings.hasFixedAspectRatio()) {
            rect.setAspectRatio(transformSettings.getAspectRatio());
        }
        rect.inset(-PADDING * density, -PADDING * density);
        return rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getAttached()) {
            if (getShowState().isImageFrameVisible()) {
                canvas.save();
                // The frame is drawn in image coordinates, so the chunk matrix applies only
                // between save and restore.
                canvas.concat(chunk);
                canvas.drawRect(viewBounds, framePaint);
                canvas.restore();
            }
            // Overlay, corners, grid and handles all follow the padded rect.
            MultiRect boundRect = getTransformedRect(chunk);
            // For a circular aspect, the canvas is tinted and a circle cleared before the outside
            // overlay is drawn.
            if (transformSettings.resolveAspect().isCircular()) {
                drawCircleCutout(canvas, boundRect);
            }
            drawOutsideOverlay(canvas, boundRect);
            drawCorner(canvas, boundRect, RectEdge.TOP_LEFT);
            drawCorner(canvas, boundRect, RectEdge.TOP_RIGHT);
            drawCorner(canvas, boundRect, RectEdge.BOTTOM_RIGHT);
            drawCorner(canvas, boundRect, RectEdge.BOTTOM_LEFT);
            drawGrid(canvas, boundRect);
            drawEdgeHandles(canvas, boundRect);
            boundRect.recycle();
        }
    }

    /**
     * If the show state is not bound, the thrown StateUnboundedException is caught and nothing is
     * fitted.
     */
    private void applyRect(MultiRect rect, boolean snap, boolean applyConstraints) {
        try {
            getShowState().fitRect(rect, getShowState().getStageRect(), applyConstraints);
        } catch (StateObservable.StateUnboundedException e) {

        }
    }

    /**
     * NaN fails the first test and both infinities fail the second, since their absolute value
     * exceeds Float.MAX_VALUE.
     */
    public static boolean isFinite(float f) {
        return !Float.isNaN(f) && Math.abs(f) <= Float.MAX_VALUE;
    }

    /**
     * Draws a rule-of-thirds grid with two horizontal and two vertical lines, e.g. top 0 and
     * height 300 give lines at y 100 and 200.
     */
    private void drawGrid(Canvas canvas, RectF boundRect) {
        strokePaint.setColor(GRID_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * GRID_STROKE_WIDTH);
        canvas.drawLines(new float[]{
                boundRect.left, boundRect.top + boundRect.height() * 1 / 3f,
                boundRect.right, boundRect.top + boundRect.height() * 1 / 3f,

                boundRect.left, boundRect.top + boundRect.height() * 2 / 3f,
                boundRect.right, boundRect.top + boundRect.height() * 2 / 3f,


                boundRect.left + boundRect.width() * 1 / 3f, boundRect.top,
                boundRect.left + boundRect.width() * 1 / 3f, boundRect.bottom,

                boundRect.left + boundRect.width() * 2 / 3f, boundRect.top,
                boundRect.left + boundRect.width() * 2 / 3f, boundRect.bottom,
        }, strokePaint);
    }

    /**
     * Radius is half the width less the stroke width, floored: width 500 at density 2 gives
     * floor(496 / 2) = 248. The canvas is tinted first, then the CLEAR paint erases the circle.
     */
    private void drawCircleCutout(Canvas canvas, RectF cropRect) {
        final float radius = (float) Math.floor((cropRect.width() - density * CIRCLE_STROKE_WIDTH) / 2f);
        canvas.drawColor(Color.parseColor("#99000000"));
        canvas.drawCircle(cropRect.centerX(), cropRect.centerY(), radius, clearPaint);
    }

    /**
     * One line per side, pulled in from both ends so it stops short of the corner marks:
     * horizontal lines by HANDLE_OFFSET and vertical ones by HANDLE_LENGTH, 16 dp each by default
     * against 14 dp corner arms.
     */
    private void drawEdgeHandles(Canvas canvas, RectF boundRect) {
        strokePaint.setColor(GRID_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * CIRCLE_STROKE_WIDTH);
        final float handleOffset = density * HANDLE_OFFSET;
        final float handleLength = density * HANDLE_LENGTH;
        canvas.drawLines(new float[]{
                boundRect.left + handleOffset, boundRect.top,
                boundRect.right - handleOffset, boundRect.top,

                boundRect.left, boundRect.top + handleLength,
                boundRect.left, boundRect.bottom - handleLength,

                boundRect.right, boundRect.top + handleLength,
                boundRect.right, boundRect.bottom - handleLength,

                boundRect.left + handleOffset, boundRect.bottom,
                boundRect.right - handleOffset, boundRect.bottom,
        }, strokePaint);
    }

    /**
     * Dims the canvas outside boundRect with four non-overlapping bands: full-width strips above
     * and below, and side strips only as tall as the rect.
     */
    private void drawOutsideOverlay(Canvas canvas, RectF boundRect) {
        strokePaint.setColor(OVERLAY_COLOR);
        strokePaint.setStyle(Paint.Style.FILL);

        float left = 0;
        float top = 0;
        int right = canvas.getWidth();
        int bottom = canvas.getHeight();

        canvas.drawRect(left, top,
                right, boundRect.top,
                strokePaint);
        canvas.drawRect(left, boundRect.top,
                boundRect.left, boundRect.bottom,
                strokePaint);
        canvas.drawRect(boundRect.right, boundRect.top,
                right, boundRect.bottom,
                strokePaint);

        canvas.drawRect(left, boundRect.bottom,
                right, bottom,
                strokePaint);
    }

    /**
     * Any two instances of exactly this class compare equal, whatever their state; null or another
     * class gives false.
     */
    @Override
    public boolean equals(Object o) {
        return !(o == null || getClass() != o.getClass());
    }

    /**
     * Builds an L-shaped path at the origin whose arms point into the rect, then moves it onto the
     * corner; a non-corner edge throws.
     */
    private void drawCorner(Canvas canvas, MultiRect boundRect, @NonNull RectEdge edge) {
        strokePaint.setColor(CORNER_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * CORNER_STROKE_WIDTH);
        cornerPath.reset();
        switch (edge) {
            case TOP_LEFT:
                cornerPath.moveTo(0, density * CORNER_LENGTH_Y);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * CORNER_LENGTH_X, 0);
                break;

            case TOP_RIGHT:
                cornerPath.moveTo(0, density * CORNER_LENGTH_Y);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * -CORNER_LENGTH_X, 0);
                break;

            case BOTTOM_RIGHT:
                cornerPath.moveTo(0, density * -CORNER_LENGTH_Y);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * -CORNER_LENGTH_X, 0);
                break;

            case BOTTOM_LEFT:
                cornerPath.moveTo(0, density * -CORNER_LENGTH_Y);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * CORNER_LENGTH_X, 0);
                break;

            default:
                throw new RuntimeException("EDGE unknown");
        }
        float[] point = boundRect.getEdgePos(edge);
        cornerPath.offset(point[0], point[1]);
        canvas.drawPath(cornerPath, strokePaint);
    }

    /**
     * Sides of viewBounds used for clamping. isOverLimit tests the first point, p[0] and p[1].
     * setLimit puts that point on the side, taking its other coordinate from GeometryUtils2 with
     * the whole array, which holds a second point in p[2] and p[3].
     */
    private enum SIDE {
        TOP {
            boolean isOverLimit(float[] p, Rect r) {
                return p[1] < r.top;
            }

            void setLimit(float[] p, Rect r) {
                p[0] = GeometryUtils2.getXOnLine(p, r.top);
                p[1] = r.top;
            }
        },

        BOTTOM {
            boolean isOverLimit(float[] p, Rect r) {
                return p[1] > r.bottom;
            }

            void setLimit(float[] p, Rect r) {
                p[0] = GeometryUtils2.getXOnLine(p, r.bottom);
                p[1] = r.bottom;
            }
        },

        LEFT {
            boolean isOverLimit(float[] p, Rect r) {
                return p[0] < r.left;
            }

            void setLimit(float[] p, Rect r) {
                p[1] = GeometryUtils2.getYOnLine(p, r.left);
                p[0] = r.left;
            }
        },

        RIGHT {
            boolean isOverLimit(float[] p, Rect r) {
                return p[0] > r.right;
            }

            void setLimit(float[] p, Rect r) {
                p[1] = GeometryUtils2.getYOnLine(p, r.right);
                p[0] = r.right;
            }
        };

        abstract boolean isOverLimit(float[] p, Rect r);

        abstract void setLimit(float[] p, Rect r);
    }
}
