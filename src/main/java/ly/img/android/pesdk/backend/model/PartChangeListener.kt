package ly.img.android.pesdk.backend.model

/** Told when a clip's trim (start or end time) changes. */
interface PartChangeListener {
  fun onPartChanged(part: VideoClip)
}
