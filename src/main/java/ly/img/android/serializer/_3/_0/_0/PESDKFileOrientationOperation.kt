/*
 * Represents an orientation operation, with type fixed to "orientation" and its rotation and flip
 * settings carried in a lateinit options object. Equality, hashing and printing use type and
 * options, so all three throw until options is set.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

public class PESDKFileOrientationOperation : PESDKFileOperation() {
  @Required
  public override var type: String = "orientation"
  public lateinit var options: PESDKFileOrientationOptions

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false

    other as PESDKFileOrientationOperation
    if(type != other.type) return false
    if(options != other.options) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + options.hashCode()
    return result
  }

  public override fun toString(): String =
      "PESDKFileOrientationOperation(type='$type', options=$options)"
}
