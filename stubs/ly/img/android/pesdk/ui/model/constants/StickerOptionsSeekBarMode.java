// Stands in for the IMG.LY PhotoEditor SDK's StickerOptionsSeekBarMode (ly.img.android.pesdk.ui.model.constants),
// which is not served: which sticker value the sticker panel's slider changes, if any.
package ly.img.android.pesdk.ui.model.constants;

public enum StickerOptionsSeekBarMode {
    NONE(-1f, 1f), BRIGHTNESS(-1f, 1f), CONTRAST(-1f, 1f), OPACITY(0f, 1f), SATURATION(-1f, 1f);

    /** The slider's range in this mode. */
    private final float min;
    private final float max;

    StickerOptionsSeekBarMode(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
