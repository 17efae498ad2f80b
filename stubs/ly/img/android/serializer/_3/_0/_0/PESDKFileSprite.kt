// Stands in for the IMG.LY SDK's edit file model (ly.img.android.serializer._3._0._0), which is not served:
// the base of the sprite entries (stickers, texts, overlays), told apart by their type.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

abstract class PESDKFileSprite {
  @Required
  open var type: String = ""
}
