// Stands in for the IMG.LY SDK's edit file model (ly.img.android.serializer._3._0._0), which is not served:
// a point (relative coordinates).
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileVector {
  @Required
  var x: Double = 0.0
  @Required
  var y: Double = 0.0

  override fun equals(other: Any?) = other is PESDKFileVector && other.x == x && other.y == y
  override fun hashCode() = 31 * x.hashCode() + y.hashCode()
  override fun toString() = "PESDKFileVector(x=$x, y=$y)"
}
