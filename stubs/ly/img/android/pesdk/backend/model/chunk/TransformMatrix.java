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
}
