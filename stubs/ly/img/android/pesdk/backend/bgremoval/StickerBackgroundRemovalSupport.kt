package ly.img.android.pesdk.backend.bgremoval

/**
 * Stand-in for StickerBackgroundRemovalSupport of the IMG.LY SDK, which is not served: whether the
 * background of a sticker can be removed (UNKNOWN until segmentation has run).
 */
enum class StickerBackgroundRemovalSupport {
    UNKNOWN, YES, NO
}
