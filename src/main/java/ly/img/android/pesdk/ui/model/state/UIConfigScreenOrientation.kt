package ly.img.android.pesdk.ui.model.state

import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * This model describes the orientation modes.
 */
open class UIConfigScreenOrientation constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The owned mode describes how the editor and camera should be oriented by default
   *
   * [Mode.SENSOR] means that the screen can be reorientated by the sensor
   *
   * [Mode.PORTRAIT] means that the screen is fixed to portrait
   *
   * [Mode.LANDSCAPE] means that the screen is fixed to landscape
   *
   * [Mode.MANIFEST] uses what value is the PESDK ui activities own config
   *
   * [Mode.LOCKED] screen orientation is locked to the current rotation
   */
  var mode: Mode by ValueDelegate(
    Mode.MANIFEST,
    Mode::class.java,
    RevertStrategy.NONE,
    true,
    arrayOf("UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE"),
    null, null, null, null, null
  )

  /**
   * Optional screen orientation value, null by default.
   */
  internal var manifestValue: Int? by ValueDelegate(
    null,
    Int::class.javaObjectType,
    RevertStrategy.NONE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  /**
   * This enum describes how an activity should orientate itself
   */
  enum class Mode(val activityInfoId: Int) {
    /**
     * Portrait means that the screen will be fixed to a vertical position,
     * but not upside down
     */
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),

    /**
     * Landscape means that the screen will be fixed to a horizontal position,
     * but not upside down
     */
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),

    /**
     * Sensor reorientated. Like PORTRAIT and LANDSCAPE at the same time.
     */
    SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),

    /**
     * Lock current orientation.
     */
    LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),

    /**
     * Uses the manifest definition to setup the screen orientation.
     */
    MANIFEST(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<UIConfigScreenOrientation> = object : Parcelable.Creator<UIConfigScreenOrientation> {

      // The parcel goes straight to the constructor, which passes it on to ImglySettings.
      override fun createFromParcel(source: Parcel): UIConfigScreenOrientation {
        return UIConfigScreenOrientation(source)
      }

      // Entries stay null; the caller fills the array.
      override fun newArray(size: Int): Array<UIConfigScreenOrientation?> {
        return arrayOfNulls(size)
      }
    }
  }

}
