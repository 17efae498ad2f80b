// Stands in for the IMG.LY SDK's ImageDrawMode (ly.img.android.pesdk.kotlin_extension), which is not served:
// how an image is put into a target rect.
package ly.img.android.pesdk.kotlin_extension

enum class ImageDrawMode {
  /** Scaled to fit inside the rect, aspect kept. */
  FIT,
  /** Unscaled, centred in the rect. */
  CENTER
}
