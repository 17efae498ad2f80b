/*
 * Base type for one editing operation in a serialized document, with the kind kept in the type
 * string. fromValue reads the map's "type" entry and finds the OperationType whose value matches
 * it ignoring case. It then passes the whole map to the FileMapper reader for that type's class.
 * Options is a marker interface for option objects.
 */
package ly.img.android.serializer._3._0._0

import java.lang.reflect.InvocationTargetException
import java.util.Locale
import kotlin.reflect.KClass

import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.Required

public abstract class PESDKFileOperation {
  @Required
  public open var type: String = ""

  public companion object {
    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    public fun fromValue(value: Map<String, Any?>): PESDKFileOperation? {
      // A missing or null "type" leaves typeName null, so no constant matches and null is
      // returned; a non-String value throws ClassCastException here.
      val typeName = (value["type"] as String?)?.toLowerCase(Locale.ROOT)
      // Matching is case-insensitive, so compare against the lowercased value too
      val type = OperationType.values().find { it.value.toLowerCase(Locale.ROOT) == typeName }

      // An unknown name also yields null. For example, "Orientation" lowercases to "orientation",
      // picks ORIENTATION_OPERATION and reads the map as PESDKFileOrientationOperation.
      return type?.let { FileMapper.getReader(it.clazz.java)
          .readObjectMap(value) as PESDKFileOperation }
    }
  }

  public enum class OperationType(public val value: String,
      public val clazz: KClass<out PESDKFileOperation>) {
    TRANSFORM_OPERATION("transform", PESDKFileTransformOperation::class),
    ORIENTATION_OPERATION("orientation", PESDKFileOrientationOperation::class),
    FILTER_OPERATION("filter", PESDKFileFilterOperation::class),
    ADJUSTMENTS_OPERATION("adjustments", PESDKFileAdjustmentsOperation::class),
    SPRITE_OPERATION("sprite", PESDKFileSpriteOperation::class),
    FOCUS_OPERATION("focus", PESDKFileFocusOperation::class),
    TRIM_OPERATION("trim", PESDKFileTrimOperation::class),
    AUDIO_OPERATION("audio", PESDKFileAudioOperation::class),
    AUTO_ENHANCEMENT_OPERATION("autoEnhancement", PESDKFileAutoEnhancementOperation::class),
    BACKGROUND_REMOVAL_OPERATION("backgroundremoval", PESDKFileBackgroundRemovalOperation::class),
    ;

    public override fun toString(): String = value
  }

  public interface Options
}
