// Stands in for the IMG.LY SDK's edit file model (ly.img.android.serializer._3._0._0), which is not served:
// the options of an overlay entry.
package ly.img.android.serializer._3._0._0

class PESDKFileOverlaySpriteOptions {
  override fun equals(other: Any?) = other is PESDKFileOverlaySpriteOptions
  override fun hashCode() = javaClass.hashCode()
}
