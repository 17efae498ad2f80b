// Stands in for the IMG.LY SDK's IMGLYJsonDate (ly.img.android.serializer._3.type), which is not served: a date
// of the edit file, written as an ISO 8601 text.
package ly.img.android.serializer._3.type

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class IMGLYJsonDate(val date: Date = Date()) {

  override fun toString(): String = format().format(date)

  override fun equals(other: Any?) = other is IMGLYJsonDate && other.date == date
  override fun hashCode() = date.hashCode()

  companion object {
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }

    /** Reads the text written by [toString]. */
    @JvmStatic
    fun forValue(value: String) = IMGLYJsonDate(format().parse(value) ?: Date(0))
  }
}
