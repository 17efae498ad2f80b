/*
 * Extends an Android RectF with three optional constraints: a minimum size, an enclosing bounds
 * rect and a fixed aspect ratio. Most mutators change the coordinates and then call
 * applyConstraints. That method computes a target size and rebuilds the rect through
 * setBoundsAtEdge and positionByEdge, keeping a given edge, or the center, at its old position.
 * offsetClamped and offset keep the rect's origin inside the bounds when bounds are set. Instances
 * come from one static pool through the obtain* factories, go back through recycle, and reset
 * clears every constraint. The static fitInside computes a centered fit or cover placement of one
 * size inside another.
 */
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.constant.RectEdge;
import ly.img.android.pesdk.utils.DebugInfo;
import ly.img.android.pesdk.utils.MathUtils;

/**
 * A rect that allows aspect ratios and can fit inside other rects
 * Also recyclable
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MultiRect extends RectF implements Recyclable, Resettable {

    // Static, so every obtain* factory and every recycle call shares this one pool; MultiRect::new
    // is the factory it is given.
    private static final RecyclerPool<MultiRect> pool = new RecyclerPool<>(2000, MultiRect::new);

    // Parceled rects are built with the constructor rather than taken from the pool, so they start
    // with no constraints and keep the coordinates exactly as read.
    public static final Parcelable.Creator<MultiRect> CREATOR = new Parcelable.Creator<MultiRect>() {
        public MultiRect createFromParcel(Parcel in) {
            MultiRect r = new MultiRect();
            r.readFromParcel(in);
            return r;
        }

        public MultiRect[] newArray(int size) {
            return new MultiRect[size];
        }
    };

    // Set by obtainPermanent and obtainPermanentAt; recycle() refuses such a rect and only logs,
    // and reset() clears the flag.
    private boolean permanent = false;
    // Allocated once in the constructor and reused; its contents only count while hasBounds is
    // true, so clearing bounds leaves stale values here that are ignored.
    private RectF bounds;
    private float minSize;
    private boolean hasMinSize;
    private boolean hasBounds;
    // Target width/height ratio; null means no fixed ratio. It is boxed so that null can mean
    // "unset".
    private Double aspectRatio;
    // Guards against recycling twice; reset() sets it back to false.
    private volatile boolean recycled;
    // Only stored by setNext and returned by getNext for the Recyclable chain; nothing else in
    // this class reads it.
    private Recyclable parent;

    // Same defaults as reset(), except that permanent comes from its field initializer; the bounds
    // object is created here only.
    protected MultiRect() {
        super();
        recycled = false;
        minSize = Float.MIN_VALUE;
        hasBounds = false;
        hasMinSize = false;
        aspectRatio = null;
        bounds = new RectF();
        parent = null;
    }

    @NonNull
    public static MultiRect obtain() {
        return pool.obtain();
    }

    @NonNull
    public static MultiRect obtainFromFloats(float left, float top, float right, float bottom) {
        MultiRect multiRect = obtain();
        multiRect.set(left, top, right, bottom);
        return multiRect;
    }

    @NonNull
    public static MultiRect obtainFromInts(int left, int top, int right, int bottom) {
        return obtainFromFloats(left, top, right, bottom);
    }

    @NonNull
    public static MultiRect obtainFromRect(Rect other) {
        MultiRect multiRect = obtain();
        multiRect.set(other);
        return multiRect;
    }

    @NonNull
    public static MultiRect obtainFromRectF(RectF other) {
        MultiRect multiRect = obtain();
        multiRect.set(other);
        return multiRect;
    }

    @NonNull
    public static MultiRect obtainCopy(MultiRect other) {
        MultiRect multiRect = obtain();
        multiRect.copyFrom(other);
        return multiRect;
    }

    // All four coordinates are zero; any constraints on the pooled instance still run through set.
    @NonNull
    public static MultiRect obtainEmpty() {
        return obtainFromFloats(0, 0, 0, 0);
    }

    @NonNull
    public static MultiRect obtainFromMark(RecyclerMark mark) {
        return pool.obtainWithPool(mark);
    }

    @NonNull
    public static MultiRect obtainFromMarkAt(RecyclerMark mark, float left, float top,
                                             float right, float bottom) {
        MultiRect multiRect = obtainFromMark(mark);
        multiRect.set(left, top, right, bottom);
        return multiRect;
    }

    @NonNull
    public static MultiRect obtainFromMarkInts(RecyclerMark mark, int left, int top,
                                               int right, int bottom) {
        return obtainFromMarkAt(mark, left, top, right, bottom);
    }

    @NonNull
    public static MultiRect obtainFromMarkCopy(RecyclerMark mark, MultiRect other) {
        MultiRect multiRect = obtainFromMark(mark);
        multiRect.copyFrom(other);
        return multiRect;
    }

    // Unlike obtainPermanentAt, the coordinates are left as the pool hands them out.
    @NonNull
    public static MultiRect obtainPermanent() {
        MultiRect multiRect = pool.obtain();
        multiRect.permanent = true;
        return multiRect;
    }

    @NonNull
    public static MultiRect obtainPermanentAt(float left, float top, float right, float bottom) {
        MultiRect multiRect = obtainFromFloats(left, top, right, bottom);
        multiRect.permanent = true;
        return multiRect;
    }

    @NonNull
    public static MultiRect createFitted(double boundX, double boundY,
                                         double innerX, double innerY) {
        return fitInto(MultiRect.obtain(), boundX, boundY, innerX, innerY);
    }

    @NonNull
    public static MultiRect fitInto(MultiRect rect, double boundX, double boundY,
                                    double innerX, double innerY) {
        return fitInside(rect, boundX, boundY, innerX, innerY, true);
    }

    // Scales the bound size by innerX/boundX or innerY/boundY and centers it in a box of size
    // innerX × innerY starting at the origin. With fitInside true the smaller scale is used
    // (letterbox); with false the larger one is used (cover). Example: bound 200×100 and inner
    // 100×100 give scales 0.5 and 1. Fit uses 0.5, giving 100×50 and the rect (0,25,100,75). Cover
    // uses 1, giving 200×100 and the rect (-50,0,150,100).
    @NonNull
    public static MultiRect fitInside(MultiRect rect, double boundX, double boundY,
                                      double innerX, double innerY, boolean fitInside) {
        double sLeft;
        double sTop;
        double sRight;
        double sBottom;
        double scaleX = innerX / boundX;
        double scaleY = innerY / boundY;
        // Scaling is skipped only when both scales are +∞, that is when both bound sides are zero
        // and the inner sides are positive. The zero size then falls to the last branch and
        // becomes a point at the inner center.
        if (scaleX != Double.POSITIVE_INFINITY || scaleY != Double.POSITIVE_INFINITY) {
            if (fitInside == (scaleX <= scaleY)) {
                boundY = boundY * innerX / boundX;
                boundX = innerX;
            } else {
                boundX = boundX * innerY / boundY;
                boundY = innerY;
            }
        }
        // After scaling, one axis usually equals the inner size exactly. That axis starts at 0 and
        // the other is centered; the final branch centers both axes when neither matches.
        if (boundX == innerX) {
            sLeft = 0;
            sTop = (innerY - boundY) / 2d;
            sRight = boundX;
            sBottom = sTop + boundY;
        } else if (boundY == innerY) {
            sLeft = (innerX - boundX) / 2d;
            sTop = 0;
            sRight = sLeft + boundX;
            sBottom = boundY;
        } else {
            sLeft = (innerX - boundX) / 2d;
            sTop = (innerY - boundY) / 2d;
            sRight = sLeft + boundX;
            sBottom = sTop + boundY;
        }
        rect.set((float) sLeft, (float) sTop, (float) sRight, (float) sBottom);
        return rect;
    }

    // Moves the top-left corner to (fromX, fromY) without changing size, pulling it back inside
    // the bounds. Example: bounds 0..100 and width 30 with fromX 90 gives fromX 70. The left test
    // comes first, so a rect wider than its bounds is aligned to bounds.left.
    private void offsetClamped(float fromX, float fromY) {
        if (hasBounds) {
            if (fromX < bounds.left) {
                fromX = bounds.left;
            } else if (fromX + this.width() > bounds.right) {
                fromX = bounds.right - this.width();
            }

            if (fromY < bounds.top) {
                fromY = bounds.top;
            } else if (fromY + this.height() > bounds.bottom) {
                fromY = bounds.bottom - this.height();
            }
        }
        super.offsetTo(fromX, fromY);
    }

    // The anchor must be read before the coordinates are overwritten. The rect is then rebuilt as
    // (0,0,w,h) and moved so that the edge reported by edge.getPosX/getPosY, or the center when
    // edge is null, lands back on that anchor.
    private void setBoundsAtEdge(RectEdge edge, float boundWidth, float boundHeight) {
        float originX = edge != null ? edge.getPosX(this) : this.centerX();
        float originY = edge != null ? edge.getPosY(this) : this.centerY();

        this.left = 0f;
        this.right = boundWidth;
        this.top = 0f;
        this.bottom = boundHeight;

        positionByEdge(edge, originX, originY);
    }

    @NonNull
    public static MultiRect fitInsideInts(MultiRect rect, int boundX, int boundY,
                                          int innerX, int innerY, boolean fitInside) {
        return fitInside(rect, boundX, boundY, innerX, innerY, fitInside);
    }

    // f == f is false only for NaN, so this rejects NaN as well as both infinities.
    private static boolean isFinite(float f) {
        return !Float.isInfinite(f) && f == f;
    }

    // Does nothing if any coordinate is NaN or infinite. With an aspect ratio, it first shrinks
    // the longer side to match the ratio (it never grows), then raises the shorter side to
    // minSize, then caps the limiting axis to the bounds. Bounds are applied last, so they win
    // over minSize. Example: ratio 2 on 100×100 gives 100×50; minSize 60 makes it 120×60; bounds
    // 110 wide (ratio 0.55) make it 110×55.
    private void applyConstraints(RectEdge edge) {
        if (isFinite(top) && isFinite(left) && isFinite(right) && isFinite(bottom)) {
            double targetWidth;
            double targetHeight;

            if (hasAspectRatio()) {
                // A zero height with nonzero width gives +∞, so the second branch collapses the
                // target to 0×0. 0/0 gives NaN, which matches neither comparison and keeps the
                // current size.
                double currentRatio = (double) this.width() / this.height();
                if (this.aspectRatio > currentRatio) {
                    targetHeight = this.width() / this.aspectRatio;
                    targetWidth = this.width();
                } else if (this.aspectRatio < currentRatio) {
                    targetHeight = this.height();
                    targetWidth = this.height() * this.aspectRatio;
                } else {
                    targetHeight = this.height();
                    targetWidth = this.width();
                }
                if (hasMinSize) {
                    // A ratio of exactly 1 takes the height branch; for ratios of 1 or more the
                    // height is the shorter side.
                    if (this.aspectRatio >= 1d && targetHeight < minSize) {
                        targetHeight = minSize;
                        targetWidth = minSize * this.aspectRatio;
                    } else if (this.aspectRatio <= 1d && targetWidth < minSize) {
                        targetHeight = minSize / this.aspectRatio;
                        targetWidth = minSize;
                    }
                }
                if (hasBounds) {
                    double boundsRatio = (double) bounds.width() / bounds.height();

                    if (this.aspectRatio >= boundsRatio && targetWidth > bounds.width()) {
                        targetWidth = bounds.width();
                        targetHeight = bounds.width() / this.aspectRatio;
                    } else if (this.aspectRatio <= boundsRatio && targetHeight > bounds.height()) {
                        targetHeight = bounds.height();
                        targetWidth = bounds.height() * this.aspectRatio;
                    }
                }
            } else if (hasBounds && hasMinSize) {
                targetWidth = MathUtils.limit(this.width(), (double) minSize, bounds.width());
                targetHeight = MathUtils.limit(this.height(), (double) minSize, bounds.height());
            } else if (hasMinSize) {
                targetWidth = Math.max(this.width(), minSize);
                targetHeight = Math.max(this.height(), minSize);
            } else {
                // With no constraints at all the rect is left untouched and is not repositioned.
                if (!hasBounds) {
                    return;
                }
                targetWidth = Math.min(this.width(), bounds.width());
                targetHeight = Math.min(this.height(), bounds.height());
            }
            setBoundsAtEdge(edge, (float) targetWidth, (float) targetHeight);
        }
    }

    // Moves the center, clamped to the bounds, then resizes around the center.
    public MultiRect setCenter(float x, float y) {
        moveCenterTo(x, y);
        applyConstraints(null);
        return this;
    }

    // Moves the rect without resizing so that the named corner or edge midpoint lands on (posX,
    // posY), or the center when edge is null. Right and bottom anchors subtract the full width or
    // height, and middle edges also subtract half of the other side. Every case goes through
    // offsetClamped, so the bounds still apply; any unlisted RectEdge constant throws.
    private void positionByEdge(RectEdge edge, float posX, float posY) {
        float originalWidth = this.width();
        float originalHeight = this.height();

        if (edge == null) {
            moveCenterTo(posX, posY);
        } else {
            switch (edge) {
                case TOP_LEFT:
                    offsetClamped(posX, posY);
                    break;
                case TOP_RIGHT:
                    offsetClamped(posX - originalWidth, posY);
                    break;
                case BOTTOM_RIGHT:
                    offsetClamped(posX - originalWidth, posY - originalHeight);
                    break;
                case BOTTOM_LEFT:
                    offsetClamped(posX, posY - originalHeight);
                    break;
                case TOP:
                    offsetClamped(posX - originalWidth / 2f, posY);
                    break;
                case LEFT:
                    offsetClamped(posX, posY - originalHeight / 2f);
                    break;
                case RIGHT:
                    offsetClamped(posX - originalWidth, posY - originalHeight / 2f);
                    break;
                case BOTTOM:
                    offsetClamped(posX - originalWidth / 2f, posY - originalHeight);
                    break;
                default:
                    throw new RuntimeException("Edge: " + edge.name() + " not supported by iSetEdgeOffset()");
            }
        }
    }

    // Positions and constrains using the same edge, so a resize keeps that edge where it was just
    // placed.
    public MultiRect setEdgePosition(RectEdge edge, float posX, float posY) {
        positionByEdge(edge, posX, posY);
        applyConstraints(edge);
        return this;
    }

    // Sets only the coordinates that make up the given corner or side; TOP changes only top.
    // Constraints are then anchored at first.opposite(). A null edge throws NullPointerException
    // from the switch, and an unlisted constant changes nothing but still runs the constraints.
    public MultiRect setEdgeValue(RectEdge first, float secondX, float secondY) {
        switch (first) {
            case TOP_LEFT:
                left = secondX;
                top = secondY;
                break;
            case TOP_RIGHT:
                right = secondX;
                top = secondY;
                break;
            case BOTTOM_RIGHT:
                right = secondX;
                bottom = secondY;
                break;
            case BOTTOM_LEFT:
                left = secondX;
                bottom = secondY;
                break;
            case TOP:
                top = secondY;
                break;
            case RIGHT:
                right = secondX;
                break;
            case BOTTOM:
                bottom = secondY;
                break;
            case LEFT:
                left = secondX;
                break;
        }
        applyConstraints(first.opposite());
        return this;
    }

    // targetWidth and targetHeight are half-extents around the current center, with the shorter
    // half-extent set to half of the smaller side. Example: 100×60 centered at (50,30) with ratio
    // 2 gives half-height 30 and half-width 60, so the rect becomes (-10,0,110,60). Because this
    // goes through set, any ratio already stored is applied again.
    public MultiRect setAspectRatioCentered(double ratio) {
        double smallestSide = Math.min(this.width(), this.height());
        double centerX = this.centerX();
        double centerY = this.centerY();
        double targetWidth;
        double targetHeight;
        if (ratio > 1d) {
            targetHeight = smallestSide / 2d;
            targetWidth = targetHeight * ratio;
        } else {
            targetWidth = smallestSide / 2d;
            targetHeight = targetWidth / ratio;
        }

        double left = centerX - targetWidth;
        double top = centerY - targetHeight;
        double right = centerX + targetWidth;
        double bottom = centerY + targetHeight;

        this.set((float) left, (float) top, (float) right, (float) bottom);
        return this;
    }

    // The order matters: reshape first (set still uses the old ratio), then store the new ratio,
    // then constrain with it.
    public MultiRect setAspectRatio(double ratio) {
        setAspectRatioCentered(ratio);
        this.aspectRatio = ratio;
        applyConstraints(null);
        return this;
    }

    public boolean hasAspectRatio() {
        return aspectRatio != null;
    }

    // Without a fixed ratio this reports the current width/height, which is 0 for a degenerate
    // rect.
    public double getAspectRatio() {
        return this.hasAspectRatio() ? this.aspectRatio : this.getSizeRatio();
    }

    // Returns 0 instead of an infinite or NaN ratio when either side is zero.
    public double getSizeRatio() {
        if (this.width() == 0 || this.height() == 0) {
            return 0;
        }
        return this.width() / (double) this.height();
    }

    // Passing null turns bounds off, and the constraints are re-run either way.
    public MultiRect setBoundsFromRect(Rect rect) {
        hasBounds = rect != null;
        if (hasBounds) {
            bounds.set(rect);
        }
        applyConstraints(null);
        return this;
    }

    public MultiRect setBoundsFromRectF(RectF rect) {
        hasBounds = rect != null;
        if (hasBounds) {
            bounds.set(rect);
        }
        applyConstraints(null);
        return this;
    }

    public float[] getEdgePos(RectEdge edge) {
        return edge.getPos(this);
    }

    public MultiRect getPoints(float[] array) {
        return getOrientedPoints(array, false);
    }

    // points[0] is x and points[1] is y; the array needs at least two entries.
    public MultiRect setEdgePoints(RectEdge edge, float[] points) {
        this.setEdgeValue(edge, points[0], points[1]);
        return this;
    }

    // Only reset() or copyFrom() can turn the minimum off again.
    public MultiRect setMinSize(float sizeKept) {
        minSize = sizeKept;
        hasMinSize = true;
        applyConstraints(null);
        return this;
    }

    public float getHeight() {
        return this.height();
    }

    // Keeps top fixed, moves bottom, and anchors the constraints at TOP_LEFT.
    public void setHeight(float boundHeight) {
        this.bottom = top + boundHeight;
        applyConstraints(RectEdge.TOP_LEFT);
    }

    // Keeps the size and clamps to the bounds, but does not run applyConstraints; setCenter does
    // both.
    public MultiRect moveCenterTo(float x, float y) {
        float originalWidth = this.width();
        float originalHeight = this.height();

        float targetX = x - (originalWidth / 2f);
        float targetY = y - (originalHeight / 2f);

        offsetClamped(targetX, targetY);
        return this;
    }

    public float getWidth() {
        return this.width();
    }

    // Clamps to the bounds edge only. It skips applyConstraints, ignores min size and ratio, and
    // can leave left greater than right; reapplyBounds re-runs the constraints.
    public MultiRect setLeft(float boundLeft) {
        left = hasBounds ? Math.max(boundLeft, bounds.left) : boundLeft;
        return this;
    }

    // Resizes with the given edge kept in place, then constrains with the same anchor.
    public void setSizeAtEdge(float boundWidth, float boundHeight, RectEdge posEdge) {
        setBoundsAtEdge(posEdge, boundWidth, boundHeight);
        applyConstraints(posEdge);
    }

    // RectF.isEmpty is true when left >= right or top >= bottom.
    public boolean isNotEmpty() {
        return super.isEmpty() == false;
    }

    public MultiRect setRight(float boundRight) {
        right = hasBounds ? Math.min(boundRight, bounds.right) : boundRight;
        return this;
    }

    // Writes four (x,y) pairs into array[0..7], which needs at least eight entries. For 0 it
    // delegates to getOrientedPoints; isReversed swaps top and bottom in every pair. Any degree
    // other than 0, 90, 180 or 270 leaves the array untouched but still returns this.
    public MultiRect getRotatedPoints(float[] array, boolean isReversed, int degree) {
        switch (degree) {
            case 0:
                return getOrientedPoints(array, isReversed);
            case 90: {
                array[0] = right;
                array[1] = isReversed ? top : bottom;
                array[2] = left;
                array[3] = isReversed ? top : bottom;
                array[4] = right;
                array[5] = isReversed ? bottom : top;
                array[6] = left;
                array[7] = isReversed ? bottom : top;
            }
            break;
            case 180: {
                array[0] = right;
                array[1] = isReversed ? top : bottom;
                array[2] = right;
                array[3] = isReversed ? bottom : top;
                array[4] = left;
                array[5] = isReversed ? top : bottom;
                array[6] = left;
                array[7] = isReversed ? bottom : top;
            }
            break;
            case 270: {
                array[0] = left;
                array[1] = isReversed ? top : bottom;
                array[2] = right;
                array[3] = isReversed ? top : bottom;
                array[4] = left;
                array[5] = isReversed ? bottom : top;
                array[6] = right;
                array[7] = isReversed ? bottom : top;
            }
            break;

        }
        return this;
    }

    public MultiRect setTop(float boundTop) {
        top = hasBounds ? Math.max(boundTop, bounds.top) : boundTop;
        return this;
    }

    public void setWidth(float boundWidth) {
        this.right = left + boundWidth;
        applyConstraints(RectEdge.TOP_LEFT);
    }

    // Writes top-left, top-right, bottom-right and bottom-left as x,y pairs; the array needs eight
    // entries.
    public void getCornerPoints(float[] array) {
        array[0] = left;
        array[1] = top;

        array[2] = right;
        array[3] = top;

        array[4] = right;
        array[5] = bottom;

        array[6] = left;
        array[7] = bottom;
    }

    public MultiRect setBottom(float boundBottom) {
        bottom = hasBounds ? Math.min(boundBottom, bounds.bottom) : boundBottom;
        return this;
    }

    // The order is left-top, left-bottom, right-top, right-bottom; isReversed swaps top and bottom
    // in each pair.
    public MultiRect getOrientedPoints(float[] array, boolean isReversed) {
        array[0] = left;
        array[1] = isReversed ? bottom : top;

        array[2] = left;
        array[3] = isReversed ? top : bottom;

        array[4] = right;
        array[5] = isReversed ? bottom : top;

        array[6] = right;
        array[7] = isReversed ? top : bottom;
        return this;
    }

    // Uses strict comparisons, so rects that only share an edge do not count. Unlike
    // RectF.intersect, this changes nothing.
    public boolean intersects(MultiRect other) {
        return other.getLeft() < right && left < other.getRight() && other.getTop() < bottom && top < other.getBottom();
    }

    public float getLeft() {
        return left;
    }

    public MultiRect transform(TransformMatrix matrix) {
        matrix.mapRect(this);
        return this;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }

    public void onRelease() {
    }

    // When the object is garbage collected it is handed to pool.discard.
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        pool.discard(this);
    }

    public float getBottom() {
        return bottom;
    }

    @Override
    public void setNext(Recyclable parent) {
        this.parent = parent;
    }

    // A negative inset grows the rect; the constraints then resize it around the center.
    @Override
    public void inset(float dx, float dy) {
        super.inset(dx, dy);
        applyConstraints(null);
    }

    @Override
    public boolean intersect(RectF other) {
        boolean result = super.intersect(other);
        applyConstraints(null);
        return result;
    }

    // Rounds outward (floor left/top, ceil right/bottom) into a Rect taken from RectRecycler.
    public Rect toRoundOutRect() {
        Rect rect = RectRecycler.obtain();
        super.roundOut(rect);
        return rect;
    }

    @Override
    public Recyclable getNext() {
        return parent;
    }

    // Rounds each coordinate to the nearest integer into a Rect taken from RectRecycler.
    public Rect toRoundRect() {
        Rect rect = RectRecycler.obtain();
        super.round(rect);
        return rect;
    }

    // Shrinks dx and dy so the rect stays inside the bounds; the right and bottom tests take
    // precedence. Example: bounds.right 100, right 90 and dx 20 give newDx 10.
    @Override
    public void offset(float dx, float dy) {
        float newDx = dx;
        float newDy = dy;

        if (hasBounds) {
            if (this.right + dx > bounds.right) {
                newDx = bounds.right - this.right;
            } else if (this.left + dx < bounds.left) {
                newDx = bounds.left - this.left;
            }
            if (this.bottom + dy > bounds.bottom) {
                newDy = bounds.bottom - this.bottom;
            } else if (this.top + dy < bounds.top) {
                newDy = bounds.top - this.top;
            }
        }
        super.offset(newDx, newDy);
        applyConstraints(null);
    }

    // Unlike RectF.offsetTo, the target is clamped to the bounds before the constraints run.
    @Override
    public void offsetTo(float newLeft, float newTop) {
        offsetClamped(newLeft, newTop);
        applyConstraints(null);
    }

    // Floors left and top and ceils right and bottom, so the result covers the original. Example:
    // (1.2,3.7,5.1,6.9) becomes (1,3,6,7); it goes through set, so constraints apply.
    public void expandToIntegers() {
        this.setFromInts((int) Math.floor(left), (int) Math.floor(top),
                (int) Math.ceil(right), (int) Math.ceil(bottom));
    }

    // Rounds in place and does not re-run the constraints.
    public void roundToIntegers() {
        left = Math.round(left);
        top = Math.round(top);
        right = Math.round(right);
        bottom = Math.round(bottom);
    }

    // Dividing by zero yields infinities or NaN, which makes applyConstraints skip.
    public MultiRect divideBy(float value) {
        left /= value;
        right /= value;
        top /= value;
        bottom /= value;
        applyConstraints(null);
        return this;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        applyConstraints(null);
    }

    // A permanent rect is only logged and stays out of the pool; a second recycle is logged
    // instead of returning the rect twice.
    @Override
    public void recycle() {
        if (permanent) {
            Log.e("IllegalState", "recycle of a permanent MultiRect is not allowed" +
                    " with recycle() use forcedRecycle() instead, " + DebugInfo.permanentInfo());
        } else if (recycled == false) {
            recycled = true;
            pool.recycle(this);
        } else {
            Log.e("IllegalState", "MultiRect already recycled, " + DebugInfo.recycledInfo());
        }
    }

    // The bounds contents and parent are left as they are, but hasBounds is false so the bounds
    // are ignored.
    @Override
    public void reset() {
        left = top = right = bottom = 0f;
        recycled = false;
        minSize = Float.MIN_VALUE;
        hasBounds = hasMinSize = false;
        aspectRatio = null;
        permanent = false;
    }

    public MultiRect expandBy(float value) {
        top -= value;
        left -= value;
        right += value;
        bottom += value;
        applyConstraints(null);
        return this;
    }

    // scaleCentered has already applied the constraints; they are applied once more here.
    public MultiRect scaleCenteredUniform(float factor) {
        scaleCentered(factor, factor);
        applyConstraints(null);
        return this;
    }

    // All overridden RectF mutators end with applyConstraints(null), so the constraints resize the
    // rect around its center.
    @Override
    public void set(float left, float top, float right, float bottom) {
        super.set(left, top, right, bottom);
        applyConstraints(null);
    }

    @Override
    public void setEmpty() {
        super.setEmpty();
        applyConstraints(null);
    }

    @Override
    public boolean setIntersect(RectF a, RectF b) {
        boolean result = super.setIntersect(a, b);
        applyConstraints(null);
        return result;
    }

    @Override
    public void sort() {
        super.sort();
        applyConstraints(null);
    }

    public MultiRect expandByXY(float valX, float valY) {
        top -= valY;
        left -= valX;
        right += valX;
        bottom += valY;
        applyConstraints(null);
        return this;
    }

    // Scales the half-extents around the center. Example: (0,0,100,50) with factors 2,2 has center
    // (50,25) and half-extents 100 and 50, giving (-50,-25,150,75).
    public MultiRect scaleCentered(float x, float y) {
        float scaledWidth = this.width() / 2f * x;
        float scaledHeight = this.height() / 2f * y;

        float originX = centerX();
        float originY = centerY();

        this.top = originY - scaledHeight;
        this.left = originX - scaledWidth;
        this.right = originX + scaledWidth;
        this.bottom = originY + scaledHeight;

        applyConstraints(null);
        return this;
    }

    public MultiRect expandByEdges(float valLeft, float valTop, float valRight, float valBottom) {
        top -= valTop;
        left -= valLeft;
        right += valRight;
        bottom += valBottom;
        applyConstraints(null);
        return this;
    }

    // Scales the coordinates relative to (0,0), so the position moves too: (10,10,20,20) times 2
    // gives (20,20,40,40).
    public MultiRect scaleFromOrigin(float value) {
        left *= value;
        right *= value;
        top *= value;
        bottom *= value;
        applyConstraints(null);
        return this;
    }

    @Override
    public void union(float left, float top, float right, float bottom) {
        super.union(left, top, right, bottom);
        applyConstraints(null);
    }

    public MultiRect scaleXY(float x, float y) {
        left *= x;
        right *= x;
        top *= y;
        bottom *= y;
        applyConstraints(null);
        return this;
    }

    // Re-runs the constraints on the current coordinates, for example after setLeft or
    // roundToIntegers, which skip them.
    public void reapplyBounds() {
        this.set(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

    public void setFromInts(int left, int top, int right, int bottom) {
        this.set(left, top, right, bottom);
    }

    /**
     * Copies the coordinates and constraints of the given rect.
     */
    public void copyFrom(MultiRect other) {
        // The coordinates are copied through super.set so that no constraints run until all of
        // other's constraints are in place. permanent, recycled and parent are not copied.
        super.set(other);
        minSize = other.minSize;
        hasBounds = other.hasBounds;
        bounds.set(other.bounds);
        hasMinSize = other.hasMinSize;
        aspectRatio = other.aspectRatio;
        applyConstraints(null);
    }

    @Override
    public boolean intersect(float left, float top, float right, float bottom) {
        boolean result = super.intersect(left, top, right, bottom);
        applyConstraints(null);
        return result;
    }

    @Override
    public void union(float x, float y) {
        super.union(x, y);
        applyConstraints(null);
    }

    @Override
    public void set(RectF src) {
        super.set(src);
        applyConstraints(null);
    }

    @Override
    public void union(RectF r) {
        super.union(r);
        applyConstraints(null);
    }

    @Override
    public void set(Rect src) {
        super.set(src);
        applyConstraints(null);
    }
}
