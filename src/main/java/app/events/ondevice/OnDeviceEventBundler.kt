package app.events.ondevice

import android.os.Bundle
import app.crash.CrashShield
import com.facebook.appevents.AppEvent
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper.EventType
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.appevents.eventdeactivation.EventDeactivationManager
import org.json.JSONArray
import com.facebook.internal.Utility

object OnDeviceEventBundler {

    /**
     * Warnings are logged under RemoteServiceWrapper's tag.
     */
    private val TAG: String = RemoteServiceWrapper::class.java.simpleName

    /**
     * Create the data bundle for the given event type.
     *
     * @param eventType Type of data to be sent.
     * @param applicationId Facebook application ID
     * @param appEvents Event list to be bundled.
     *
     * @return Bundle with the event data, or null if there are no custom events to send.
     */
    @JvmStatic
    fun createBundle(
        eventType: EventType,
        applicationId: String,
        appEvents: List<AppEvent>
    ): Bundle? {
        // Once CrashShield has recorded a crash for this class, every later call returns null
        // without building anything.
        if (CrashShield.isCrashed(OnDeviceEventBundler::class.java)) {
            return null
        }
        try {
            val bundle = Bundle()
            bundle.putString("event", eventType.toString())
            bundle.putString("app_id", applicationId)
            // Only custom app events carry the event list; other event types send just the event
            // type and app id.
            if (EventType.CUSTOM_APP_EVENTS == eventType) {
                val events = toJsonArray(appEvents, applicationId)
                // An empty array means no event passed the checksum and implicit-logging filters,
                // so no bundle is sent at all.
                if (events!!.length() == 0) {
                    return null
                }
                bundle.putString("custom_events", events.toString())
            }
            return bundle
        } catch (e: Throwable) {
            CrashShield.recordCrash(e, OnDeviceEventBundler::class.java)
            return null
        }
    }

    private fun toJsonArray(appEvents: List<AppEvent>, applicationId: String): JSONArray? {
        if (CrashShield.isCrashed(this)) {
            return null
        }
        try {
            val jsonArray = JSONArray()
            val events = appEvents.toMutableList()
            // The processor works on a new mutable list, so the caller's list is never changed.
            EventDeactivationManager.processEvents(events)
            // Settings are looked up once for the whole batch, not once per event.
            val includeImplicitEvents = isImplicitLoggingEnabled(applicationId)
            for (event in events) {
                if (event.isChecksumValid) {
                    // Explicit events are always kept, and implicit ones only when the app
                    // settings allow them. Events with an invalid checksum are dropped and logged
                    // either way.
                    if (!event.isImplicit || (event.isImplicit && includeImplicitEvents)) {
                        jsonArray.put(event.jsonObject)
                    }
                } else {
                    Utility.logd(TAG, "Event with invalid checksum: $event")
                }
            }
            return jsonArray
        } catch (e: Throwable) {
            CrashShield.recordCrash(e, this)
            return null
        }
    }

    /**
     * Check if the application id is valid and if implicit logging is enabled (returns false otherwise).
     * The method will return false in case the feature is not enabled due to a crash.
     *
     * @param applicationId Facebook application id.
     *
     * @return True if application id is valid and implicit logging is enabled.
     */
    private fun isImplicitLoggingEnabled(applicationId: String): Boolean {
        if (CrashShield.isCrashed(this)) {
            return false
        }
        try {
            // If the settings are missing, implicit logging is treated as disabled.
            val settings = FetchedAppSettingsManager.queryAppSettings(applicationId, false)
            return if (settings != null) {
                settings.supportsImplicitLogging()
            } else false
        } catch (e: Throwable) {
            CrashShield.recordCrash(e, this)
            return false
        }
    }
}
