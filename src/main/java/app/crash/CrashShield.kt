/*
 * Keeps a weakly held set of objects whose code has failed, and logs each exception reported for
 * them once recording is on. recordCrash does nothing until enable has been called. After that it
 * marks the object. When automatic app-event logging is on in the Facebook SDK, it also records
 * the exception as a non-fatal error and saves instrument data. It then passes the exception on to
 * postToMainThread.
 */
package app.crash

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.gallavio.util.NonFatalError
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

object CrashShield {
    // Objects that have crashed, held weakly so they can still be collected
    private val crashedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    /**
     * Set only by enable and never reset, so once recording starts it stays on for the process.
     */
    private var enabled = false

    /**
     * Turns on recording of the exceptions passed to [recordCrash].
     */
    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    val isEnabled: Boolean
        get() {
            return false
        }

    @JvmStatic
    fun recordCrash(e: Throwable?, o: Any) {
        if (!enabled) {
            return
        }
        // The object is marked before the logging check, so isCrashed reports it even when
        // app-event logging is off.
        crashedObjects.add(o)
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            e?.let(NonFatalError.create("CrashShield")::recordException)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield).save()
        }
        postToMainThread(e)
    }

    @JvmStatic
    fun isCrashed(o: Any): Boolean {
        // Membership lasts only while the object is still reachable, since the set is backed by
        // weak keys.
        return crashedObjects.contains(o)
    }

    @JvmStatic
    fun postToMainThread(throwable: Throwable?) {
        if (!isEnabled) {
            return
        }
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (isCrashed(this)) {
                    return
                }
                try {
                    throw RuntimeException(throwable)
                } catch (e: Throwable) {
                    recordCrash(e, this)
                }
            }
        })
    }
}
