// Stands in for the IMG.LY PhotoEditor SDK's ImageSize (ly.img.android.pesdk.backend.model), which is not served.
package ly.img.android.pesdk.backend.model;

public class ImageSize {
    public static final ImageSize ZERO = new ImageSize(0, 0);
    public static final ImageSize EMPTY = ZERO;
    /** 720p, landscape. */
    public static final ImageSize h720 = new ImageSize(1280, 720);

    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    /** Width over height; 0 for a size without height. */
    public double getAspectRatio() {
        return height == 0 ? 0.0 : (double) width / height;
    }

    public boolean isZero() {
        return width == 0 || height == 0;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageSize && ((ImageSize) o).width == width && ((ImageSize) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
