// Stands in for the IMG.LY PhotoEditor SDK's ScreenEvent (ly.img.android.pesdk.utils), which is not served: a touch
// event of the editor's preview, its points mapped into the picture's coordinates, with the gesture it belongs to
// (start, checkpoints when fingers are added or lifted, taps and double taps) and its movement since the checkpoint.
package ly.img.android.pesdk.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ScreenEvent implements ly.img.android.pesdk.backend.model.chunk.Recyclable {
    private static final long TAP_TIMEOUT = 200;
    private static final long DOUBLE_TAP_TIMEOUT = 300;
    private static final float TAP_SLOP = 20f;

    /** The state of the gesture in progress, shared by the events of one touch stream. */
    private static final class Gesture {
        float[] checkpointScreen = new float[0];
        long downTime;
        float downX;
        float downY;
        boolean moved;
        long lastTapTime;
        float lastTapX;
        float lastTapY;
    }

    private static final Gesture GESTURE = new Gesture();

    private final int action;
    private final int pointerCount;
    private final float[] screenPoints;
    private final Matrix toTarget = new Matrix();
    private final boolean checkpoint;
    private final boolean singleTap;
    private final boolean doubleTap;
    private final float[] checkpointScreen;
    @Nullable
    private float[] fixedCenter;

    /** The screen event (points as on the view) of a mapped one. */
    @Nullable
    private ScreenEvent screenEvent;

    private ScreenEvent(int action, float[] screenPoints, @Nullable Matrix toTarget, boolean checkpoint,
                        boolean singleTap, boolean doubleTap, float[] checkpointScreen) {
        this.action = action;
        this.pointerCount = screenPoints.length / 2;
        this.screenPoints = screenPoints;
        if (toTarget != null) this.toTarget.set(toTarget);
        this.checkpoint = checkpoint;
        this.singleTap = singleTap;
        this.doubleTap = doubleTap;
        this.checkpointScreen = checkpointScreen;
    }

    /** The event with its points mapped through the matrix (from the view into the picture). */
    public static ScreenEvent obtain(@NonNull MotionEvent event, @Nullable Matrix toTarget) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        boolean leaving = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL;
        int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        boolean checkpoint = false;
        boolean singleTap = false;
        boolean doubleTap = false;
        float[] checkpointScreen;
        synchronized (GESTURE) {
            long now = event.getEventTime();
            if (action == MotionEvent.ACTION_DOWN) {
                GESTURE.downTime = now;
                GESTURE.downX = points[0];
                GESTURE.downY = points[1];
                GESTURE.moved = false;
            } else if (action == MotionEvent.ACTION_MOVE && count == 1
                    && Math.hypot(points[0] - GESTURE.downX, points[1] - GESTURE.downY) > TAP_SLOP) {
                GESTURE.moved = true;
            } else if (count > 1) {
                GESTURE.moved = true;
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP || GESTURE.checkpointScreen.length != count * 2) {
                checkpoint = true;
                float[] start = new float[0];
                if (!leaving || action == MotionEvent.ACTION_POINTER_UP) {
                    int kept = liftedIndex >= 0 ? count - 1 : count;
                    start = new float[kept * 2];
                    for (int i = 0, j = 0; i < count; i++) {
                        if (i == liftedIndex) continue;
                        start[j * 2] = points[i * 2];
                        start[j * 2 + 1] = points[i * 2 + 1];
                        j++;
                    }
                }
                GESTURE.checkpointScreen = start;
            }
            if (action == MotionEvent.ACTION_UP && !GESTURE.moved && now - GESTURE.downTime < TAP_TIMEOUT) {
                singleTap = true;
                doubleTap = now - GESTURE.lastTapTime < DOUBLE_TAP_TIMEOUT
                        && Math.hypot(points[0] - GESTURE.lastTapX, points[1] - GESTURE.lastTapY) < TAP_SLOP * 2;
                GESTURE.lastTapTime = doubleTap ? 0 : now;
                GESTURE.lastTapX = points[0];
                GESTURE.lastTapY = points[1];
            }
            checkpointScreen = action == MotionEvent.ACTION_POINTER_UP || checkpoint
                    ? (count * 2 == GESTURE.checkpointScreen.length ? GESTURE.checkpointScreen : points.clone())
                    : GESTURE.checkpointScreen;
        }
        ScreenEvent screen = new ScreenEvent(action, points, null, checkpoint, singleTap, doubleTap, checkpointScreen);
        if (toTarget == null) return screen;
        ScreenEvent mapped = new ScreenEvent(action, points, toTarget, checkpoint, singleTap, doubleTap, checkpointScreen);
        mapped.screenEvent = screen;
        return mapped;
    }

    /** The event as it is on the view. */
    public static ScreenEvent obtainFromRawEvent(@NonNull MotionEvent event) {
        return obtain(event, null);
    }

    public ScreenEvent getScreenEvent() {
        return screenEvent != null ? screenEvent : this;
    }

    /** A copy with the points on the view. */
    public ScreenEvent obtainScreenEvent() {
        ScreenEvent source = getScreenEvent();
        return new ScreenEvent(action, source.screenPoints.clone(), null, checkpoint, singleTap, doubleTap, checkpointScreen);
    }

    public ScreenEvent obtainCopy() {
        ScreenEvent copy = new ScreenEvent(action, screenPoints.clone(), toTarget, checkpoint, singleTap, doubleTap, checkpointScreen);
        copy.screenEvent = screenEvent;
        copy.fixedCenter = fixedCenter;
        return copy;
    }

    /** Events are not pooled; what is chained after the event (in a RecyclerMark's chain) is recycled. */
    public void recycle() {
        ly.img.android.pesdk.backend.model.chunk.Recyclable chained = next;
        next = null;
        if (chained != null) chained.recycle();
    }

    private ly.img.android.pesdk.backend.model.chunk.Recyclable next;

    public void reset() {
    }

    public void setNext(ly.img.android.pesdk.backend.model.chunk.Recyclable next) {
        this.next = next;
    }

    public ly.img.android.pesdk.backend.model.chunk.Recyclable getNext() {
        return next;
    }

    /** Whether the first finger (in the event's coordinates) is on the rect. */
    public boolean isOnRect(android.graphics.RectF rect) {
        float[] point = getPosition(0);
        return rect.contains(point[0], point[1]);
    }

    public int getAction() {
        return action;
    }

    public int getPointerCount() {
        return pointerCount;
    }

    private float[] map(float[] screen) {
        float[] mapped = screen.clone();
        toTarget.mapPoints(mapped);
        return mapped;
    }

    /** The point of the finger, mapped. */
    public float[] getPosition(int index) {
        float[] mapped = map(new float[]{screenPoints[index * 2], screenPoints[index * 2 + 1]});
        return mapped;
    }

    /** The first finger's point, mapped, written into the array given; returns it. */
    public float[] mapPoints(float[] points) {
        System.arraycopy(getPosition(0), 0, points, 0, 2);
        return points;
    }

    /** Rotation and scale are measured around this (mapped) point instead of the fingers' centre. */
    public void setFixedCenterPoint(float x, float y) {
        fixedCenter = new float[]{x, y};
    }

    public boolean isTouchStart() {
        return action == MotionEvent.ACTION_DOWN;
    }

    public boolean isGestureStart() {
        return checkpoint;
    }

    public boolean isCheckpoint() {
        return checkpoint;
    }

    public boolean isGestureEnd() {
        return isRelease();
    }

    public boolean isRelease() {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    public boolean isTouchEnd() {
        return isRelease();
    }

    public boolean isTouchDown() {
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isTouchUp() {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
    }

    public boolean isDown() {
        return action == MotionEvent.ACTION_DOWN;
    }

    public boolean isFingerDown() {
        return action == MotionEvent.ACTION_DOWN;
    }

    public boolean isFingerUp() {
        return action == MotionEvent.ACTION_UP;
    }

    public boolean isSingleTap() {
        return singleTap;
    }

    public boolean isDoubleTap() {
        return doubleTap;
    }

    /** The movement of the fingers since the gesture's last checkpoint, in the event's coordinates. */
    public TransformDifference obtainTransformDifference() {
        float[] start = map(checkpointScreen.length == screenPoints.length ? checkpointScreen : screenPoints);
        float[] now = map(screenPoints);
        TransformDifference diff = new TransformDifference();
        float sx = 0, sy = 0, ex = 0, ey = 0;
        int n = now.length / 2;
        for (int i = 0; i < n; i++) {
            sx += start[i * 2];
            sy += start[i * 2 + 1];
            ex += now[i * 2];
            ey += now[i * 2 + 1];
        }
        diff.startX = sx / n;
        diff.startY = sy / n;
        diff.endX = ex / n;
        diff.endY = ey / n;
        diff.xDiff = diff.endX - diff.startX;
        diff.yDiff = diff.endY - diff.startY;
        float[] centerStart = fixedCenter != null ? fixedCenter : new float[]{diff.startX, diff.startY};
        float[] centerNow = fixedCenter != null ? fixedCenter : new float[]{diff.endX, diff.endY};
        float[] refStart = n > 1 ? new float[]{start[2], start[3]} : (fixedCenter != null ? new float[]{start[0], start[1]} : null);
        float[] refNow = n > 1 ? new float[]{now[2], now[3]} : (fixedCenter != null ? new float[]{now[0], now[1]} : null);
        if (n > 1 && fixedCenter == null) {
            centerStart = new float[]{start[0], start[1]};
            centerNow = new float[]{now[0], now[1]};
        }
        if (refStart != null) {
            double startDistance = Math.hypot(refStart[0] - centerStart[0], refStart[1] - centerStart[1]);
            double nowDistance = Math.hypot(refNow[0] - centerNow[0], refNow[1] - centerNow[1]);
            double startAngle = Math.toDegrees(Math.atan2(refStart[1] - centerStart[1], refStart[0] - centerStart[0]));
            double nowAngle = Math.toDegrees(Math.atan2(refNow[1] - centerNow[1], refNow[0] - centerNow[0]));
            diff.distanceDiff = (float) (nowDistance - startDistance);
            diff.scale = startDistance > 0 ? (float) (nowDistance / startDistance) : 1f;
            diff.angleDiff = (float) (nowAngle - startAngle);
            diff.angle = (float) nowAngle;
        }
        diff.scaleDiff = diff.scale;
        return diff;
    }

    /** Movement, scale and rotation of a gesture since its checkpoint. */
    public static class TransformDifference implements ly.img.android.pesdk.backend.model.chunk.Recyclable {
        public float startX;
        public float startY;
        public float endX;
        public float endY;
        public float xDiff;
        public float yDiff;
        public float scale = 1f;
        public float scaleDiff;
        public float distanceDiff;
        public float angleDiff;
        public float angle;

        private ly.img.android.pesdk.backend.model.chunk.Recyclable next;

        public void recycle() {
            ly.img.android.pesdk.backend.model.chunk.Recyclable chained = next;
            next = null;
            if (chained != null) chained.recycle();
        }

        public void reset() {
        }

        public void setNext(ly.img.android.pesdk.backend.model.chunk.Recyclable next) {
            this.next = next;
        }

        public ly.img.android.pesdk.backend.model.chunk.Recyclable getNext() {
            return next;
        }
    }
}
