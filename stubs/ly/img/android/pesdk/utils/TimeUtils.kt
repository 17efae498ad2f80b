// Stands in for the IMG.LY SDK's TimeUtils (ly.img.android.pesdk.utils), which is not served: durations shown as
// minutes and seconds.
package ly.img.android.pesdk.utils

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {
  /** [duration] in [unit] as "m:ss", e.g. 65 s gives "1:05". */
  @JvmStatic
  fun formatDuration(duration: Long, unit: TimeUnit): String {
    val seconds = unit.toSeconds(duration)
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
  }

  /** A time in nanoseconds as "m:ss". */
  @JvmStatic
  fun time(timeInNanoseconds: Long): String = formatDuration(timeInNanoseconds, TimeUnit.NANOSECONDS)
}
