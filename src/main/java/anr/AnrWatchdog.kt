/*
 * Polls every 500 ms for this app's processes reported as not responding and saves a report for
 * each new main-thread stack trace. startWatchdog schedules checkTask on a single-thread
 * scheduler; each run fetches the ActivityManager and calls reportAnrs, which filters by condition
 * and uid and stores an InstrumentData report.
 */
package anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.facebook.internal.instrument.InstrumentData
import app.crash.CrashShield
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.InstrumentUtility
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal object AnrWatchdog {
    private val uid = Process.myUid()
    private val scheduler: ScheduledExecutorService
    private const val DELAY_MS = 500
    private var lastReport: String? = ""

    init {
        scheduler = Executors.newSingleThreadScheduledExecutor()
    }

    /**
     * Each call adds another fixed-rate schedule of checkTask.
     */
    fun startWatchdog() {
        if (CrashShield.isCrashed(AnrWatchdog::class.java)) {
            return
        }
        try {
            scheduler.scheduleAtFixedRate(checkTask, 0, DELAY_MS.toLong(), TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrWatchdog::class.java)
        }
    }

    fun reportAnrs(am: ActivityManager?) {
        if (CrashShield.isCrashed(AnrWatchdog::class.java)) {
            return
        }
        try {
            // A null ActivityManager, or the null list Android returns when no process is in an
            // error state, ends the check.
            val processes = am?.processesInErrorState ?: return
            for (process in processes) {
                if (process.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING &&
                    process.uid == uid) {
                    val mainThread = Looper.getMainLooper().thread
                    val stackTrace = InstrumentUtility.getStackTrace(mainThread)
                    // Comparing with lastReport means one ANR that lasts across several polls is
                    // saved only once; stacks for which isSDKRelatedThread is false are skipped.
                    if (stackTrace != lastReport && InstrumentUtility.isSDKRelatedThread(mainThread)) {
                        lastReport = stackTrace
                        // Build the report from the error message and stack trace, then store it
                        InstrumentData.Builder.build(process.shortMsg, lastReport).save()
                    }
                }
            }
        } catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrWatchdog::class.java)
        }
    }

    private val checkTask = Runnable { checkForAnr() }

    private fun checkForAnr() {
        if (CrashShield.isCrashed(AnrWatchdog::class.java)) {
            return
        }
        // Catching every throwable keeps the fixed-rate task alive, since the scheduler cancels
        // later runs after one throws; plain Exceptions are dropped unrecorded.
        try {
            val context = FacebookSdk.getApplicationContext()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            reportAnrs(am)
        } catch (ignored: Exception) {
        } catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrWatchdog::class.java)
        }
    }
}
