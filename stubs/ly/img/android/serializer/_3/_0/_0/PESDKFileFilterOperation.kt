// Stands in for the IMG.LY SDK's edit file model (ly.img.android.serializer._3._0._0), which is not served:
// the "filter" entry of the operations list.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileFilterOperation : PESDKFileOperation() {
  @Required
  override var type: String = "filter"

  override fun equals(other: Any?) = other is PESDKFileFilterOperation && other.type == type
  override fun hashCode() = type.hashCode()
}
