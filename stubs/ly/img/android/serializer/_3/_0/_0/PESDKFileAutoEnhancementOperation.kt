// Stands in for the IMG.LY SDK's edit file model (ly.img.android.serializer._3._0._0), which is not served:
// the "autoEnhancement" entry of the operations list.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileAutoEnhancementOperation : PESDKFileOperation() {
  @Required
  override var type: String = "autoEnhancement"

  override fun equals(other: Any?) = other is PESDKFileAutoEnhancementOperation && other.type == type
  override fun hashCode() = type.hashCode()
}
