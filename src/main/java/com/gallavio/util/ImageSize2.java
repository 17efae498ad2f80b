package com.gallavio.util;

/**
 * Width and height of an image, in pixels.
 */
public class ImageSize2 {

    /**
     * No minimum: any image is large enough.
     */
    public static final ImageSize2 DEFAULT_SIZE = new ImageSize2(0, 0);

    private final int width;
    private final int height;

    public ImageSize2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
