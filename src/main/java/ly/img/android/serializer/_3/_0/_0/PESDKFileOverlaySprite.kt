/*
 * Represents a sprite of type "overlay" with nullable options. Equality and hashing cover only
 * type and options and don't call the base class's equals or hashCode. Null options on both sides
 * count as equal, and a null contributes 0 to the hash.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

public class PESDKFileOverlaySprite : PESDKFileSprite() {
  @Required
  public override var type: String = "overlay"
  @Required
  public var options: PESDKFileOverlaySpriteOptions? = null

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false

    other as PESDKFileOverlaySprite
    if(type != other.type) return false
    if(options != other.options) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + (options?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String = "PESDKFileOverlaySprite(type='$type', options=$options)"
}
