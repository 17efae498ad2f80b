package com.gallavio.util;

/**
 * A frame size: getWidth() by getHeight(). Equal sizes are equal frames, so a frame can key a map.
 */
public class MediaFolder {

    private final int width;
    private final int height;

    public MediaFolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * How much larger this frame's area is than the other's; closer frames give smaller values.
     */
    public long areaDifference(MediaFolder other) {
        return (long) width * height - (long) other.width * other.height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaFolder && ((MediaFolder) o).width == width && ((MediaFolder) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
