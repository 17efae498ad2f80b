// Stands in for the IMG.LY PhotoEditor SDK's TransformMatrix (ly.img.android.pesdk.backend.model.chunk),
// which is not served: an android.graphics.Matrix that maps MultiRects.
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;

public class TransformMatrix extends Matrix {

    /**
     * Scales [rect] about its centre so that the rect, mapped by this matrix, just fits inside [bounds]
     * (grown or shrunk); with [keepAspect] both sides by one factor, else each side on its own.
     */
    public void fitInside(android.graphics.RectF rect, android.graphics.Rect bounds, boolean keepAspect) {
        android.graphics.RectF mapped = new android.graphics.RectF(rect);
        mapRect(mapped);
        if (mapped.width() <= 0 || mapped.height() <= 0) return;
        float sx = bounds.width() / mapped.width();
        float sy = bounds.height() / mapped.height();
        if (keepAspect) sx = sy = Math.min(sx, sy);
        float cx = rect.centerX(), cy = rect.centerY();
        float halfW = rect.width() * sx / 2f, halfH = rect.height() * sy / 2f;
        rect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }

    public static TransformMatrix obtain() {
        return new TransformMatrix();
    }

    public static TransformMatrix permanent() {
        return new TransformMatrix();
    }

    public static TransformMatrix obtainPermanent() {
        return new TransformMatrix();
    }

    public TransformMatrix obtainInverted() {
        TransformMatrix inverted = obtain();
        invert(inverted);
        return inverted;
    }

    public void recycle() {
        reset();
    }

    /** The direction [degrees] takes after this matrix (rotation and flip, no translation). */
    public float mapRotation(float degrees) {
        double radians = Math.toRadians(degrees);
        float[] vector = {(float) Math.cos(radians), (float) Math.sin(radians)};
        mapVectors(vector);
        return (float) Math.toDegrees(Math.atan2(vector[1], vector[0]));
    }

    /** True when the matrix mirrors (negative determinant). */
    public boolean isFlipped() {
        float[] v = new float[9];
        getValues(v);
        return v[MSCALE_X] * v[MSCALE_Y] - v[MSKEW_X] * v[MSKEW_Y] < 0;
    }

    /** Maps [rect] in place to the bounds of its mapped corners; [roundOut] rounds it out to whole pixels. */
    public void transformRect(android.graphics.RectF rect, boolean roundOut) {
        mapRect(rect);
        if (roundOut) {
            rect.set((float) Math.floor(rect.left), (float) Math.floor(rect.top), (float) Math.ceil(rect.right), (float) Math.ceil(rect.bottom));
        }
    }
}
