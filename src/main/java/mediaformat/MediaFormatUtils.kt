package mediaformat

import android.media.MediaFormat

/** Reads of MediaFormat values with a fallback for absent keys. */
object MediaFormatUtils {
    @JvmStatic
    fun getInteger(format: MediaFormat, key: String, default: Int): Int =
        if (format.containsKey(key)) format.getInteger(key) else default
}
