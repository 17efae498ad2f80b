/*
 * Warms up the filter RenderScript on a background thread: it creates a RenderScript context and a
 * RenderScriptRunner, calls the runner once, then destroys both and logs the elapsed time.
 */
package com.altarel.IMP.photoeditor.filters

import android.content.Context
import android.os.SystemClock
import android.renderscript.RenderScript
import app.media4.RenderScriptRunner
import app.media4.RtLog2
import background.BackgroundTasks

class RsUtils {

    companion object {
        @JvmStatic
        fun preloadRsFiltersScript(context: Context) {
            // The caller gets no result or completion signal, only a log line.
            BackgroundTasks.startThread {
                try {
                    val beforePreloadingTime = SystemClock.elapsedRealtime()
                    val rs = RenderScript.create(context)
                    val renderScriptRunner = RenderScriptRunner(rs)

                    renderScriptRunner.setIntensity(1.0f)
                    // The runner is destroyed before the RenderScript context it was built on.
                    renderScriptRunner.destroy()
                    rs.destroy()

                    RtLog2.info("RT_FILTERS", "Preloading filters finished in " + (SystemClock.elapsedRealtime() - beforePreloadingTime) + "ms")
                } catch (e: Exception) {
                    // Failures are logged and not rethrown, so a failed preload never reaches the
                    // caller.
                    RtLog2.errorWithCause("RT_FILTERS", "Error preloading filters", e)
                }
            }
        }
    }
}
