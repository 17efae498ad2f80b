/*
 * Schedules a delayed launch for each work token and lets it be withdrawn. schedule stores a
 * runnable under the token and asks the scheduler to run it after timeoutMs, which defaults to 90
 * minutes. cancel removes that runnable and unschedules it.
 */
package app.work.delay

import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

class TimeoutTracker @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val timeoutMs: Long = TimeUnit.MINUTES.toMillis(90),
) {
    private val lock = Any()
    private val pendingRunnables = mutableMapOf<StartStopToken, Runnable>()

    private fun launchToken(token: StartStopToken) {
        launcher.d(token, 3)
    }

    fun cancel(token: StartStopToken) {
        val runnable: Runnable?
        synchronized(lock) {
            // Only the map access is guarded by the lock; unscheduling happens outside it.
            runnable = pendingRunnables.remove(token)
        }
        runnable?.let {
            runnableScheduler.cancel(it)
        }
    }

    fun schedule(token: StartStopToken) {
        val runnable = Runnable { launchToken(token) }
        synchronized(lock) {
            // Scheduling the same token twice replaces its entry, so cancel then unschedules only
            // the newer runnable while the older one still runs.
            pendingRunnables.put(token, runnable)
        }
        runnableScheduler.scheduleWithDelay(timeoutMs, runnable)
    }
}
