// Stands in for the IMG.LY SDK's TextStickerConfig (ly.img.android.pesdk.backend.model.config), which is not
// served: the text of a text layer, its font and its colours.
package ly.img.android.pesdk.backend.model.config

import android.graphics.Color

class TextStickerConfig(
  var text: String = "",
  var font: FontAsset? = null,
  var foregroundColor: Int = Color.WHITE,
  var backgroundColor: Int = Color.TRANSPARENT
)
