package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.OverlayGlLayer
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils

/**
 * Layer settings whose drawing is done by the OverlayGlLayer from createLayer.
 */
open class OverlaySettings : AbsLayerSettings {

    /**
     * Asset that is used to draw the overlay.
     *
     */
    var overlayAsset: OverlayAsset by ValueDelegate(
        OverlayAsset.none,
        OverlayAsset::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf("OverlaySettings.BACKDROP"),
        null, null, null, null, null
    )

    /**
     * set the blend mode the preview overlay
     *
     * @see BlendMode
     */
    var blendMode: BlendMode by ValueDelegate(
        BlendMode.NORMAL,
        BlendMode::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf("OverlaySettings.BLEND_MODE"),
        null, null, null, null, null
    )

    /**
     * The stored intensity of the overlay.
     */
    private var overlayIntensity: Float by ValueDelegate(
        0.5f,
        Float::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf("OverlaySettings.INTENSITY"),
        null, null, null, null, null
    )


    /**
     * Final, so the overlay always depends on Feature.OVERLAY being unlocked; reset relies on it.
     */
    final override fun isBaseUnlocked(): Boolean {
        return hasFeature2(Feature.OVERLAY)
    }

    override fun reset() {
        super.reset()
        // When the overlay feature is locked, reset leaves intensity, blend mode and asset as they
        // are.
        if (isBaseUnlocked()) {
            intensity = 0.5f
            blendMode = BlendMode.NORMAL
            overlayAsset = OverlayAsset.none
        }
    }

    override fun createLayer(): OverlayGlLayer {
        return OverlayGlLayer(stateHandler!!, this)
    }

    /**
     * The intensity of the overlay.
     * Intensity is ranging from 0 to 1 and is clamped in range if greater or lower.
     * A floating point number from 0 to 1 that determines
     * how much an effect is shown on the backdrop.
     */
    var intensity: Float
        get() = overlayIntensity
        set(value) {
            // Clamped before storing, e.g. 1.4 becomes 1 and -0.2 becomes 0, so the stored value
            // stays within 0 to 1.
            overlayIntensity = MathUtils.clamp(value, 0f, 1f)
        }

    override fun getZoom(): Float {
        return 1f
    }

    override fun getTitle(): String? {
        return null
    }

    override fun isInteractive(): Boolean {
        return true
    }

    override fun getShowStateId(): Int {
        return EditorShowState.LAYER_OVERLAY
    }

    /**
     * @suppress
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * JvmOverloads gives Java a no-argument constructor next to the Parcel one used by CREATOR.
     */
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    companion object {
        // JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
        @JvmField
        val CREATOR = object : Parcelable.Creator<OverlaySettings> {
            override fun createFromParcel(source: Parcel) = OverlaySettings(source)
            override fun newArray(size: Int): Array<OverlaySettings?> = arrayOfNulls(size)
        }
    }
}
