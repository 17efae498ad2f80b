package com.altarel.realtimes.photoutils;

/**
 * What an auto adjustment did or would do: whether the levels are stretched, the black and white
 * points found, and the stretch factor.
 */
public final class AutoAdjustInfo {
    public final boolean adjusted;
    public final float blackPoint;
    public final float whitePoint;
    public final float stretch;

    public AutoAdjustInfo(boolean adjusted, float blackPoint, float whitePoint, float stretch) {
        this.adjusted = adjusted;
        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.stretch = stretch;
    }
}
