// Stands in for the IMG.LY SDK's TextDesignLayerSettings (ly.img.android.pesdk.backend.model.state.layer), which is
// not served: a text design sprite layer, its design (TextDesignLayerSettings.CONFIG) and colour
// (TextDesignLayerSettings.COLOR).
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import ly.img.android.pesdk.backend.layer.TextDesignSpriteLayer
import ly.img.android.pesdk.backend.layer.base.LayerHooks
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

open class TextDesignLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

  var asset: TextDesign? by ValueDelegate(null, TextDesign::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf("TextDesignLayerSettings.CONFIG"), null, null, null, null, null)

  var fontColor: Int by ValueDelegate(Color.WHITE, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("TextDesignLayerSettings.COLOR"), null, null, null, null, null)

  /** When the design was last chosen (System.nanoTime), the seed of its random layout. */
  var timestamp: Long by ValueDelegate(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf(), null, null, null, null, null)

  override fun getToolId(): String = "imgly_tool_text_design"

  override fun getEventName(event: String): String = "TextDesignLayerSettings.$event"

  override fun createLayer(): LayerHooks = TextDesignSpriteLayer(stateHandler!!)
}
