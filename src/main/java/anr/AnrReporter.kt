/*
 * Uploads ANR reports stored on disk and starts the watchdog that records new ones. initialize
 * runs once, sending stored reports when automatic event logging is on, then starting AnrWatchdog.
 * sendReports uploads at most five valid, sorted reports, and onReportsReceived clears those five
 * only after a successful reply. Each method returns early if CrashShield flags this class and
 * hands throwables to CrashShield.recordCrash.
 */
package anr

import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import app.crash.CrashShield
import com.facebook.FacebookSdk
import org.json.JSONArray
import org.json.JSONException
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.Utility
import java.util.concurrent.atomic.AtomicBoolean

internal object AnrReporter {
    private val started = AtomicBoolean(false)

    @Synchronized
    fun initialize() {
        if (CrashShield.isCrashed(AnrReporter::class.java)) {
            return
        }
        try {
            // started is never reset, so only the first call gets past here.
            if (started.getAndSet(true)) {
                return
            }
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendReports()
            }
            AnrWatchdog.startWatchdog()
        } catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrReporter::class.java)
        }
    }

    fun sendReports() {
        if (CrashShield.isCrashed(AnrReporter::class.java)) {
            return
        }
        try {
            if (Utility.isDataProcessingRestricted) {
                return
            }
            // Load the stored reports and keep the valid ones
            val reports = InstrumentUtility.listAnrReportFiles().map { file ->
                InstrumentData.Builder.load(file)
            }.filter { it.isValid }.sortedWith { o1, o2 -> compareReports(o1, o2) }
            val reportsArray = JSONArray()
            var i = 0
            // With eight valid reports, the first five sorted ones are sent and the other three
            // wait for a later call.
            while (i < reports.size && i < 5) {
                reportsArray.put(reports[i])
                i++
            }
            InstrumentUtility.sendReports("anr_reports", reportsArray) { response ->
                onReportsReceived(reports, response)
            }
        } catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrReporter::class.java)
        }
    }

    /**
     * Returns 0, ranking the two reports equal, if the class is flagged or compareTo throws.
     */
    private fun compareReports(o1: InstrumentData, o2: InstrumentData): Int {
        if (CrashShield.isCrashed(AnrReporter::class.java)) {
            return 0
        }
        return try {
            o1.compareTo(o2)
        } catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrReporter::class.java)
            0
        }
    }

    private fun onReportsReceived(reports: List<InstrumentData>, response: GraphResponse) {
        if (CrashShield.isCrashed(AnrReporter::class.java)) {
            return
        }
        try {
            val error = response.error
            val result = response.jsonObject
            // Clears nothing on an error, a null body or a false flag; a missing or non-boolean
            // success key makes getBoolean throw a JSONException that is dropped.
            if (error == null && result?.getBoolean("success") == true) {
                // The upload succeeded, so the uploaded reports are cleared
                for (report in reports.take(5)) {
                    report.clear()
                }
            }
        } catch (ignored: JSONException) { }
        catch (t: Throwable) {
            CrashShield.recordCrash(t, AnrReporter::class.java)
        }
    }
}
