// Stands in for the IMG.LY SDK's FileMapper (ly.img.android.serializer._3.type), which is not served: reads an edit
// file object (a JSON map) into its class by the class's properties (setters), nested objects and enums included.
package ly.img.android.serializer._3.type

import java.lang.reflect.Method

object FileMapper {

  class Reader<T>(private val type: Class<T>) {
    /** A new [type] whose properties are set from the entries of [value] with the same names. */
    fun readObjectMap(value: Map<String, Any?>): T {
      val obj = type.getDeclaredConstructor().newInstance()
      for ((key, raw) in value) {
        val setter = type.methods.firstOrNull {
          it.name == "set" + key.replaceFirstChar { c -> c.uppercaseChar() } && it.parameterCount == 1
        } ?: continue
        setter.invoke(obj, convert(raw, setter))
      }
      return obj
    }

    private fun convert(raw: Any?, setter: Method): Any? {
      val target = setter.parameterTypes[0]
      return when {
        raw == null -> null
        raw is Number -> when (target) {
          java.lang.Double.TYPE, java.lang.Double::class.java -> raw.toDouble()
          java.lang.Float.TYPE, java.lang.Float::class.java -> raw.toFloat()
          java.lang.Integer.TYPE, java.lang.Integer::class.java -> raw.toInt()
          java.lang.Long.TYPE, java.lang.Long::class.java -> raw.toLong()
          else -> raw
        }
        raw is String && target != String::class.java ->
          target.methods.firstOrNull { it.name == "forValue" && it.parameterCount == 1 }?.invoke(null, raw)
            ?: if (target.isEnum) target.enumConstants.first { (it as Enum<*>).name == raw } else raw
        raw is Map<*, *> && !Map::class.java.isAssignableFrom(target) ->
          @Suppress("UNCHECKED_CAST") getReader(target).readObjectMap(raw as Map<String, Any?>)
        else -> raw
      }
    }
  }

  @JvmStatic
  fun <T> getReader(type: Class<T>): Reader<T> = Reader(type)
}
