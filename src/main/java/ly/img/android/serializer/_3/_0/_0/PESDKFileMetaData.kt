/*
 * Wraps one optional identifier string and compares, hashes and prints instances by that value
 * alone; two instances whose identifiers are both null are equal and hash to 0.
 */
package ly.img.android.serializer._3._0._0

public class PESDKFileMetaData {
  public var identifier: String? = null

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false

    other as PESDKFileMetaData
    if(identifier != other.identifier) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = identifier?.hashCode() ?: 0
    return result
  }

  public override fun toString(): String = "PESDKFileMetaData(identifier=$identifier)"
}
