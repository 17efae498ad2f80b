// Stands in for the IMG.LY PhotoEditor SDK's StickerOptionsSeekBarMode (ly.img.android.pesdk.ui.model.constants),
// which is not served: which sticker value the sticker panel's slider changes, if any.
package ly.img.android.pesdk.ui.model.constants;

public enum StickerOptionsSeekBarMode {
    NONE, BRIGHTNESS, CONTRAST, OPACITY, SATURATION
}
