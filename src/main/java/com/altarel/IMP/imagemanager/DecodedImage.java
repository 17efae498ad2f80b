/*
 * Wraps a decoded bitmap, or just its dimensions, together with an orientation code, a native-size
 * flag and a cache id, and turns them into display geometry. getScale converts an available width
 * and height into x/y scale factors, swapping the stored sides first for orientations 5 to 8.
 * getScaledMatrix applies that scale after the orientation matrix from getOrientationMatrix, so
 * one Matrix both reorients and fits the bitmap. Fields are assigned only in the constructors, so
 * an instance describes one fixed image.
 */
package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

public final class DecodedImage
{
    /**
     * Stays null when the dimensions-only constructor is used, so getBitmap can return null for
     * such an instance.
     */
    private Bitmap bitmap;
    private int width;
    private int height;
    private int orientation;
    private boolean isNative;
    private int cacheId;


    /**
     * Builds a descriptor without pixels, keeping only the given width and height.
     */
    DecodedImage(int width, int height, int orientation, boolean isNative, int cacheId)
    {
        super();

        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.isNative = isNative;
        this.cacheId = cacheId;
    }

    /**
     * Width and height are read from the bitmap, so bitmap must be non-null here.
     */
    DecodedImage(Bitmap bitmap, int orientation, boolean isNative, int cacheId)
    {
        super();

        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.orientation = orientation;
        this.isNative = isNative;
        this.cacheId = cacheId;
    }

    // -----------------------------------------------------------------------------
    //  Public constructor
    // -----------------------------------------------------------------------------

    public DecodedImage(Bitmap bitmap)
    {
        super();

        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        // Orientation 1 is the untransformed "top-left" case; the image is marked native-size and
        // gets cache id 0.
        this.orientation = 1;
        this.isNative = true;
        this.cacheId = 0;
    }

    /**
     * Maps orientation codes 1 to 8 to short labels for toString; any other value gives "??".
     */
    static String describeOrientation(int orientation)
    {
        String result;

        switch (orientation)
        {
            case 1:
                result = "top-left";
                break;

            case 2:
                result = "top-right";
                break;

            case 3:
                result = "bot-right";
                break;

            case 4:
                result = "bot-left";
                break;

            case 5:
                result = "left-top";
                break;

            case 6:
                result = "right-top";
                break;

            case 7:
                result = "right-bot";
                break;

            case 8:
                result = "left-bot";
                break;

            default:
                result = "??";
                break;
        }

        return result;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    /**
     * Folds each axis scale to at most 1, taking the reciprocal when it is above 1, then subtracts
     * it from 1. Example: a scale of 2.0 gives 1 - 0.5 = 0.5, a scale of 0.8 gives 0.2, and a
     * scale of exactly 1 gives 0. The PointF from getScale is reused and returned.
     */
    public PointF getRelativeScale(int widthRequested, int heightRequested, int mode)
    {
        PointF s = getScale(widthRequested, heightRequested, mode);
        float sx = (s.x < 1.0f) ? s.x : 1.0f / s.x;
        float sy = (s.y < 1.0f) ? s.y : 1.0f / s.y;

        s.x = 1.0f - sx;
        s.y = 1.0f - sy;

        return s;
    }

    public int getCacheId()
    {
        return this.cacheId;
    }

    /**
     * The scale is post-multiplied, so it acts in the already reoriented coordinates. A negative
     * available width or height skips scaling and returns the orientation matrix alone.
     */
    public Matrix getScaledMatrix(int widthAvailable, int heightAvailable, int scaleMode)
    {
        Matrix m = getOrientationMatrix();

        if (widthAvailable >= 0 && heightAvailable >= 0)
        {
            PointF s = getScale(widthAvailable, heightAvailable, scaleMode);

            m.postScale(s.x, s.y);
        }

        return m;
    }

    public int getHeight()
    {
        return this.height;
    }

    public PointF getScale(int widthAvailable, int heightAvailable, int scaleMode)
    {
        // check if the scaled bitmap is a valid size
        if (this.width == 0 || this.height == 0)
            return new PointF(0.0f, 0.0f);

        // A negative available width or height means there is no target size, so control falls
        // through to the neutral 1,1 scale at the end.
        int w, h;

        if (widthAvailable >= 0 && heightAvailable >= 0)
        {
            // get the original size
            w = width;
            h = height;

            // swap the width/height if the original size is not what should be displayed
            if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8)
            {
                int tmp = w;
                w = h;
                h = tmp;
            }

            // scale the original size for the available space
            float sw = widthAvailable / (float) w;
            float sh = heightAvailable / (float) h;

            // Mode 0 stretches each axis independently, mode 1 uses one uniform factor so the
            // image fits inside, and mode 2 uses the larger factor so the image covers the area.
            switch (scaleMode)
            {
                case 0:
                    return new PointF(sw, sh);

                // Example: a 200x100 bitmap and a 100x100 area give sw = 0.5 and sh = 1.0. Since
                // sh is not below sw, sf = min(1.0, 0.5 + 0.4999/100) = 0.504999.
                case 1:
                    if (sh < sw)
                    {
                        // add a 0.4999 offset to allow for rounding errors
                        float sf = Math.min(sw, sh + 0.4999f / h);
                        return new PointF(sf, sf);
                    }
                    else
                    {
                        float sf = Math.min(sh, sw + 0.4999f / h);
                        return new PointF(sf, sf);
                    }

                case 2:
                    // Mode 2 example with the same 200x100 bitmap and 100x100 area: max(0.5, 1.0)
                    // = 1.0, so the height fills and the width overflows to 200.
                    float sf = Math.max(sw, sh);
                    return new PointF(sf, sf);
            }

            // Any other mode value falls back to the independent per-axis factors, as in mode 0.
            return new PointF(sw, sh);
        }

        return new PointF(1.0f, 1.0f);
    }

    public int getDisplayWidth()
    {
        if (orientation >= 5 && orientation <= 8)
        {
            // width and height are swapped in the displayed image
            return width;
        }

        return height;
    }

    public int getDisplayHeight()
    {
        if (orientation >= 5 && orientation <= 8)
        {
            // width and height are swapped in the displayed image
            return height;
        }

        return width;
    }

    public int getOrientation()
    {
        return orientation;
    }

    /**
     * Each case rotates and/or mirrors about the origin, which moves the image into negative
     * coordinates, then translates it back by the width or height. Example for case 3: a 180
     * degree rotation sends the corner (width, height) to (-width, -height), and the translation
     * by (width, height) returns it to the origin.
     */
    public Matrix getOrientationMatrix()
    {
        Matrix result = new Matrix();

        // Build a matrix for changing the bitmap to the correct orientation
        switch (orientation)
        {
            case 1:
                // top-left (normal)
                break;

            case 2:
                // top-right
                result.postScale(-1, 1);
                // Mirroring x moves the image to -width..0, and this shift puts it back at
                // 0..width.
                result.postTranslate(width, 0);
                break;

            case 3:
                // bot-right
                result.postRotate(180);
                result.postTranslate(width, height);
                break;

            case 4:
                // bot-left
                result.postRotate(180);
                result.postScale(-1, 1);
                result.postTranslate(0, height);
                break;

            case 5:
                // left-top
                result.postRotate(90);
                // A 90 degree rotation maps (x, y) to (-y, x), and mirroring x then gives (y, x),
                // a plain transpose that stays in the positive quadrant without any translation.
                result.postScale(-1, 1);
                break;

            case 6:
                // right-top
                result.postRotate(90);
                // After the rotation, x spans -height..0, so shifting by height brings it back to
                // 0..height.
                result.postTranslate(height, 0);
                break;

            case 7:
                // right-bot
                result.postRotate(-90);
                result.postScale(-1, 1);
                result.postTranslate(height, width);
                break;

            case 8:
                // left-bot
                result.postRotate(-90);
                result.postTranslate(0, width);
                break;
        }

        return result;
    }

    public int getWidth()
    {
        return width;
    }

    public boolean isNativeSize()
    {
        return isNative;
    }

    @Override // Object
    public String toString()
    {
        // Debug text with the raw width, height, orientation label, native flag and cache id.
        return "Image = {" + width + ", " + height + ", " + describeOrientation(orientation) + ", " +
                (isNative ? "nat:1" : "nat:0") + ", bid: " + cacheId + "}\n";
    }
}
