/*
 * Estimates how many pages a scan may hold from currently available memory, capped by an API-level
 * limit and cached for the process.
 */
package app.scanner

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Calculate number of pages based on memory size
 */
internal object PageLimits {
    /**
     * Zero means not yet computed; only a successful memory reading stores a value.
     */
    private var cachedMaxPages: Int = 0

    object PageLimitCalculator {
        fun calculate(context: Context): Int {
            if (cachedMaxPages > 0) {
                return cachedMaxPages
            }

            val limitMaxPages = if (Build.VERSION.SDK_INT < 26) {
                10
            } else {
                50
            }

            try {
                val activityManager = ContextCompat.getSystemService(context, ActivityManager::class.java)
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager?.getMemoryInfo(memoryInfo)

                Log.w("RT-SCANNER", "availMem=${memoryInfo.availMem}  totalMem=${memoryInfo.totalMem}")
                // Megabytes available, minus 150, times 0.4, divided by 20. Example: 1150 MB gives
                // (1000 × 0.4) / 20 = 20. If the system service is null, availMem stays 0 and this
                // is -3.
                val memAvailableForPagesCount =
                    floor(((memoryInfo.availMem / 1024.0 / 1024 - 150) * 0.4 / 20)).toInt()

                // Clamped to between 5 and the API limit, so -3 becomes 5 and 80 becomes 50.
                PageLimits.cachedMaxPages = max(5, min(memAvailableForPagesCount, limitMaxPages))
                Log.w(
                    "RT-SCANNER",
                    "limitMaxPages=$limitMaxPages memAvailableForPagesCount=$memAvailableForPagesCount " +
                            " maxPages=${PageLimits.cachedMaxPages}"
                )
                return PageLimits.cachedMaxPages
            } catch (e: Exception) {
                Log.w("RT-SCANNER", "Error detecting available memory size", e)
            }
            // Reached only after an exception; nothing is cached, so the next call measures again.
            return limitMaxPages
        }
    }
}
