/*
 * Holds the mirrored-focus geometry: start and end vectors, plus blur radius, size and gradient
 * size, each of those three numbers defaulting to 0.01. Two instances are equal only when all five
 * fields match.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

public class PESDKFileMirroredFocusOptions {
  /**
   * start and end are lateinit, so equals, hashCode and toString throw until both have been
   * assigned.
   */
  public lateinit var start: PESDKFileVector
  public lateinit var end: PESDKFileVector
  @Required
  public var blurRadius: Float = 0.01f
  @Required
  public var size: Double = 0.01
  @Required
  public var gradientSize: Double = 0.01

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false

    other as PESDKFileMirroredFocusOptions
    if(start != other.start) return false
    if(end != other.end) return false
    if(blurRadius != other.blurRadius) return false
    if(size != other.size) return false
    if(gradientSize != other.gradientSize) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = start.hashCode()
    result = 31 * result + end.hashCode()
    result = 31 * result + blurRadius.hashCode()
    result = 31 * result + size.hashCode()
    result = 31 * result + gradientSize.hashCode()
    return result
  }

  public override fun toString(): String = "PESDKFileMirroredFocusOptions(start=$start, " +
      "end=$end, blurRadius=$blurRadius, size=$size, gradientSize=$gradientSize)"
}
