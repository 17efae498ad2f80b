/*
 * Represents a focus setting of type "mirrored" whose parameters live in a separate options
 * object. Equality needs the same concrete class, base-class equality, a matching type and
 * matching options. hashCode starts from the base hash and folds in type, then options, in that
 * order.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

public class PESDKFileMirroredFocus : PESDKFileFocusOptions() {
  @Required
  public override var type: String = "mirrored"
  /**
   * options is lateinit, so comparing, hashing or printing before it is set throws.
   */
  public lateinit var options: PESDKFileMirroredFocusOptions

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false
    if(!super.equals(other)) return false

    other as PESDKFileMirroredFocus
    if(type != other.type) return false
    if(options != other.options) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + type.hashCode()
    result = 31 * result + options.hashCode()
    return result
  }

  public override fun toString(): String =
      "PESDKFileMirroredFocus(type='$type', options=$options)"
}
