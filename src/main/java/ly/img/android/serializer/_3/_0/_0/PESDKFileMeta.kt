/*
 * Holds the file-level metadata record (creation date, version string and platform) and compares,
 * hashes and prints it by those three fields. The Platform enum keeps each platform's wire string,
 * and forValue maps a string back to its constant, falling back to UNKNOWN.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.Required
import ly.img.android.serializer._3.type.WriteAsString

public class PESDKFileMeta {
  @Required
  public var createdAt: IMGLYJsonDate? = null
  /**
   * version is lateinit, so equals, hashCode and toString throw
   * UninitializedPropertyAccessException until it has been assigned.
   */
  public lateinit var version: String
  @Required
  public var platform: Platform = Platform.ANDROID

  @WriteAsString
  public enum class Platform(private val value: String) {
    HTML_5("html5"),
    IOS("ios"),
    ANDROID("android"),
    UNKNOWN("UNKNOWN"),
    ;

    public override fun toString(): String = value

    public companion object {
      /**
       * Matching is exact and case-sensitive against the wire value: "ios" gives IOS, while "IOS"
       * or "html_5" gives UNKNOWN.
       */
      @JvmStatic
      public fun forValue(value: String): Platform = values().find { it.value == value } ?:
          UNKNOWN
    }
  }

  public override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(javaClass != other?.javaClass) return false

    other as PESDKFileMeta
    if(platform != other.platform) return false
    if(version != other.version) return false
    if(createdAt != other.createdAt) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = platform.hashCode()
    result = 31 * result + version.hashCode()
    result = 31 * result + (createdAt?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String =
      "PESDKFileMeta(platform=$platform, version='$version', createdAt=$createdAt)"
}
