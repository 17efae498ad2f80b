/*
 * Backs BaseStore with a private SharedPreferences file, keeping each value's JSON string under
 * its key.
 */
package app.store

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsStore(appContext: Context) : BaseStore() {
    private val prefs: SharedPreferences = appContext.getSharedPreferences("fnblStore", Context.MODE_PRIVATE)

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    override fun getRaw(key: String): String? {
        // A missing key yields a blank string rather than null, and BaseStore then reports the key
        // as absent.
        return prefs.getString(key, "")
    }

    override fun putRaw(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object
}
