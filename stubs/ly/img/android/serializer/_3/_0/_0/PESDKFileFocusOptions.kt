// Stands in for the IMG.LY SDK's edit file model (ly.img.android.serializer._3._0._0), which is not served:
// the base of the focus entries, told apart by their type.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

abstract class PESDKFileFocusOptions {
  @Required
  open var type: String = ""

  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as PESDKFileFocusOptions).type == type
  override fun hashCode() = type.hashCode()
}
