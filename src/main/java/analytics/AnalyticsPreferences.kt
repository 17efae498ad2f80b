/*
 * Stores the analytics on/off switch as a string flag and the debug mode as a boolean in a
 * key-value store. When a key is absent, it falls back to the constructor defaults.
 */
package analytics

import app.store.KeyValueStorage

class AnalyticsPreferences(
        private val userPreferences: KeyValueStorage,
        private val defaultStatus : Int,
        private val defaultDebugMode : Boolean
) {
    private val statusKey = "CAPPTAIN_SAVER"
    private val disabledValue = "0"
    private val enabledValue = "1"
    private val debugModeKey = "ANALYTICS_DEBUG_MODE"

    fun isDebugMode(): Boolean {
        return userPreferences.getBoolean(debugModeKey, defaultDebugMode)
    }

    fun isAnalyticsEnabled(): Boolean {
        // Enabled only when the stored string equals "1". When nothing is stored, a defaultStatus
        // of 1 gives true and any other int gives false.
        return userPreferences.getString(statusKey, defaultStatus.toString()) == enabledValue
    }

    fun setDebugMode(enabled: Boolean) {
        userPreferences.putBoolean(debugModeKey, enabled)
    }

    fun setAnalyticsEnabled(enabled: Boolean){
        userPreferences.putString(statusKey, if (enabled) enabledValue else disabledValue)
    }
}
