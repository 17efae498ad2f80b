// Stands in for the IMG.LY PhotoEditor SDK's TransformMatrix (ly.img.android.pesdk.backend.model.chunk),
// which is not served: an android.graphics.Matrix that maps MultiRects.
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;

public class TransformMatrix extends Matrix {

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
