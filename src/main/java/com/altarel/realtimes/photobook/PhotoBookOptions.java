package com.altarel.realtimes.photobook;

/**
 * What a photo book asks of its photos: how many it wants, how small their shorter side may be, in
 * pixels, and how elongated they may be.
 */
public class PhotoBookOptions {
    private static final int DEFAULT_MIN_SIZE = 640;
    private static final float DEFAULT_MAX_ASPECT_RATIO = 2.0f;

    private final int targetNumber;

    public PhotoBookOptions(int targetNumber) {
        this.targetNumber = targetNumber;
    }

    public int getTargetNumber() {
        return targetNumber;
    }

    public int getMinSize() {
        return DEFAULT_MIN_SIZE;
    }

    public float getMaxAspectRatio() {
        return DEFAULT_MAX_ASPECT_RATIO;
    }
}
