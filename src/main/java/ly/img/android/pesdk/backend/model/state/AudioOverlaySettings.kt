/*
 * Stores the settings of an audio overlay: the chosen track, its start time and its level, each
 * kept in a ValueDelegate property of ImglySettings. reset returns all three to their defaults,
 * but only while the base is unlocked.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class AudioOverlaySettings constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val audioOverlayProperty = ValueDelegate(
      null as AudioTrackAsset?,
      AudioTrackAsset::class.java,
      RevertStrategy.NONE,
      true,
      arrayOf("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"),
      null,
      null,
      null,
      null,
      null
  )
  var audioOverlay by audioOverlayProperty

  private val startTimeProperty = ValueDelegate(
      0L,
      Long::class.javaObjectType,
      RevertStrategy.NONE,
      true,
      arrayOf("AudioOverlaySettings.START_TIME"),
      null,
      null,
      null,
      null,
      null
  )
  var startInNanoseconds by startTimeProperty

  private val audioLevelProperty = ValueDelegate(
      0f,
      Float::class.javaObjectType,
      RevertStrategy.NONE,
      true,
      arrayOf("AudioOverlaySettings.AUDIO_LEVEL"),
      null,
      null,
      null,
      null,
      null
  )
  var audioLevel: Float
    get() = audioLevelValue
    set(value) {
      // Clamps to the range -1 to 1 before storing in the backing delegate, so 1.5 is stored as
      // 1.0 and -3 as -1.0.
      audioLevelValue = value.coerceIn(-1f, 1f)
    }
  private var audioLevelValue by audioLevelProperty

  override fun reset() {
    // The base reset runs first; the fields below are cleared only if isBaseUnlocked returns true,
    // and otherwise they keep their values.
    super.reset()
    if (isBaseUnlocked()) {
      startInNanoseconds = 0
      audioOverlay = null
      // Goes through the clamping setter, and 0 is already in range.
      audioLevel = 0f
    }
  }

  override fun clone() = super.clone()

  companion object AudioOverlaySettingsCompanion {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AudioOverlaySettings> {
      override fun createFromParcel(parcel: Parcel) = AudioOverlaySettings(parcel)
      override fun newArray(size: Int): Array<AudioOverlaySettings?> = arrayOfNulls(size)
    }
  }
}
