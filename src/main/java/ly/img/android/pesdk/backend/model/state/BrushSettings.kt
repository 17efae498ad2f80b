/*
 * Holds the brush tool's settings: size, hardness, an optional color and the accumulated painting,
 * each stored through a ValueDelegate that carries its default and revert strategy. A bound
 * StateHandler is needed before createLayer can build the paint layer, and binding also runs
 * initProperties. reset restores the defaults only when the brush feature is available, and
 * createBrush turns the current values into a Brush.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerHooks
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class BrushSettings : AbsLayerSettings {

    var brushSize: Float by ValueDelegate(
        0.05f,
        Float::class.javaObjectType,
        RevertStrategy.NONE,
        false,
        arrayOf("BrushSettings.SIZE"),
        null,
        null,
        null,
        null,
        null
    )

    var brushHardness: Float by ValueDelegate(
        0.5f,
        Float::class.javaObjectType,
        RevertStrategy.NONE,
        false,
        arrayOf("BrushSettings.HARDNESS"),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * Kept nullable so "no color chosen" differs from any real color; brushColor and hasBrushColor
     * both read this field.
     */
    private var brushColorValue: Int? by ValueDelegate(
        null,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        false,
        arrayOf("BrushSettings.COLOR"),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * # BrushColor
     *
     * see `hasBrushColor` to check if any color is set or not.
     */
    val brushColor: Int
        get() = if (brushColorValue == null) UNSET_VALUE else brushColorValue!!

    open val hasBrushColor: Boolean
        get() = brushColorValue != null

    /**
     * Only way to set a color from outside; nothing here clears it except reset.
     */
    fun setBrushColor(value: Int) {
        brushColorValue = value
    }

    /**
     * Unlike the three brush values, this uses the REVERTIBLE_INTERFACE strategy and its setter is
     * private, so callers change the drawing through the Painting object rather than by replacing
     * it.
     */
    var painting: Painting by ValueDelegate(
        Painting(),
        Painting::class.java,
        RevertStrategy.REVERTIBLE_INTERFACE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    /**
     * Reports changes only when the painting holds at least one chunk; the chunk list is locked
     * while its size is read, and the finally block releases the lock even if the read throws.
     */
    override fun hasChanges(): Boolean {
            val paintChunks = painting.paintChunks
            paintChunks.lock()
            try {
                return paintChunks.size > 0
            } finally {
                paintChunks.unlock()
            }
        }

    /**
     * Assigns a fresh Painting after the superclass constructor has run, on top of the delegate's
     * own default.
     */
    constructor() : super() {
        painting = Painting()
    }

    protected constructor(parcel: Parcel) : super(parcel)

    public override fun clone(): Any = super.clone()

    override fun createLayer(): LayerHooks = PaintGlLayer(stateHandler!!, this)

    override fun getTitle(): String = "imgly_tool_brush"

    /**
     * The literals match the delegates' defaults (0.05 and 0.5, no color); without the brush
     * feature only super.reset runs and the brush values stay as they are.
     */
    override fun reset() {
        super.reset()
        if (isBaseUnlocked()) {
            brushSize = 0.05f
            brushHardness = 0.5f
            brushColorValue = null
            painting.reset()
        }
    }

    final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.BRUSH)

    override fun getZoom() = 1f
    override fun isInteractive() = true

    override fun getShowStateId(): Int? = 2

    /**
     * super must bind first, because initProperties runs against the handler just attached.
     */
    override fun bindStateHandler(stateHandler: StateHandler) {
        super.bindStateHandler(stateHandler)
        initProperties()
    }

    /**
     * With no color set, the brush receives UNSET_VALUE (-1) as its color.
     */
    fun createBrush() = Brush(brushSize, brushHardness, brushColor)

    companion object {
        @JvmField
        var UNSET_VALUE = -1

        @JvmField
        val CREATOR: Parcelable.Creator<BrushSettings> = object : Parcelable.Creator<BrushSettings> {
            override fun createFromParcel(source: Parcel): BrushSettings = BrushSettings(source)
            override fun newArray(size: Int): Array<BrushSettings?> = arrayOfNulls(size)
        }
    }
}
