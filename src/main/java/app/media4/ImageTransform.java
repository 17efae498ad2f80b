/*
 * Builds image orientation transforms as a chain of copies: each flip or quarter turn copies the
 * current matrix, appends its step and returns a new instance, so earlier instances stay usable.
 * Width and height track the output size, so rotations swap them and later steps translate by the
 * rotated size. A fine rotation within ±15 degrees is carried alongside, and this class never
 * applies it to the matrix.
 */
package app.media4;

import android.graphics.Matrix;

public class ImageTransform {
    private Matrix matrix;
    private int width;
    private int height;
    private float fineRotation;

    public ImageTransform(int width, int height) {
        this(new Matrix(), width, height, 0.0F);
    }

    /**
     * postScale(-1, 1) mirrors x into negative values and the translate shifts them back: with
     * width 100, x = 30 becomes -30, then 70.
     */
    public ImageTransform flipHorizontal() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postScale(-1.0F, 1.0F);
        transform.matrix.postTranslate((float)this.width, 0.0F);
        return transform;
    }

    public ImageTransform withFineRotation(float rotation) {
        if (!(rotation > 15.0F) && !(rotation < -15.0F)) {
            ImageTransform transform = new ImageTransform(this);
            transform.fineRotation = rotation;
            return transform;
        } else {
            throw new IllegalArgumentException("Fine rotation outside of valid range");
        }
    }

    public ImageTransform flipVertical() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postScale(1.0F, -1.0F);
        transform.matrix.postTranslate(0.0F, (float)this.height);
        return transform;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public float getFineRotation() {
        return this.fineRotation;
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    /**
     * A -90 degree turn maps (x, y) to (y, -x); adding the old width to y brings it back into view
     * as (y, width - x), and the output size swaps.
     */
    public ImageTransform rotateLeft() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postRotate(-90.0F);
        transform.matrix.postTranslate(0.0F, (float)this.width);
        transform.width = this.height;
        transform.height = this.width;
        return transform;
    }

    /**
     * A +90 degree turn maps (x, y) to (-y, x); adding the old height to x gives (height - y, x).
     */
    public ImageTransform rotateRight() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postRotate(90.0F);
        transform.matrix.postTranslate((float)this.height, 0.0F);
        transform.width = this.height;
        transform.height = this.width;
        return transform;
    }

    public ImageTransform(ImageTransform other) {
        // The copy gets its own matrix so that changing it leaves the source untouched.
        this(new Matrix(other.matrix), other.width, other.height, other.fineRotation);
    }

    public ImageTransform(int width, int height, float fineRotation) {
        this(new Matrix(), width, height, fineRotation);
    }

    /**
     * Keeps the passed Matrix itself, not a copy; -15 through 15 is accepted and anything beyond
     * throws before a field is set.
     */
    public ImageTransform(Matrix matrix, int width, int height, float fineRotation) {
        if (!(fineRotation > 15.0F) && !(fineRotation < -15.0F)) {
            this.matrix = matrix;
            this.width = width;
            this.height = height;
            this.fineRotation = fineRotation;
        } else {
            throw new IllegalArgumentException("Fine rotation outside of valid range");
        }
    }
}
