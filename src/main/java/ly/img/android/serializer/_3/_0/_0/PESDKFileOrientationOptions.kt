/*
 * Holds a rotation amount and vertical and horizontal flip flags, defaulting to 0 and false, and
 * compares instances by all three values.
 */
package ly.img.android.serializer._3._0._0

public class PESDKFileOrientationOptions : PESDKFileOperation.Options {
  public var rotation: Int = 0
  public var flipVertically: Boolean = false
  public var flipHorizontally: Boolean = false

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false

    other as PESDKFileOrientationOptions
    if(rotation != other.rotation) return false
    if(flipVertically != other.flipVertically) return false
    if(flipHorizontally != other.flipHorizontally) return false
    return true
  }

  public override fun hashCode(): Int {
    // Example: rotation 90, flipVertically false and flipHorizontally true give 90, then
    // 31*90+1237=4027, then 31*4027+1231=126068.
    var result = rotation
    result = 31 * result + flipVertically.hashCode()
    result = 31 * result + flipHorizontally.hashCode()
    return result
  }

  public override fun toString(): String = "PESDKFileOrientationOptions(rotation=$rotation, " +
      "flipVertically=$flipVertically, flipHorizontally=$flipHorizontally)"

  public companion object {
    /**
     * A single shared instance built with default values; its fields are mutable vars, so a change
     * made through it is seen by every holder.
     */
    public val defaultInstance: PESDKFileOrientationOptions = PESDKFileOrientationOptions()
  }
}
