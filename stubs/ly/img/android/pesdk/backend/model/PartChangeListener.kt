// Stands in for the IMG.LY SDK's PartChangeListener (ly.img.android.pesdk.backend.model), which is not served.
package ly.img.android.pesdk.backend.model

/** Told when a clip's trim (start or end time) changes. */
interface PartChangeListener {
  fun onPartChanged(part: VideoClip)
}
