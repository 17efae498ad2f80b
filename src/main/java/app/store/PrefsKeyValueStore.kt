/*
 * Implements KeyValueStorage on its own private SharedPreferences file, separate from the file
 * that SharedPrefsStore uses.
 */
package app.store

import android.content.Context
import android.content.SharedPreferences

class PrefsKeyValueStore(appContext: Context) : KeyValueStorage {
    private val prefsName: String = "fnblPref"
    private val prefs: SharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    // Supported primitives
    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    /**
     * The elvis operator turns a null from getString into the default as well.
     */
    override fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    override fun putBoolean(key: String, value: Boolean) {
        // apply writes to disk asynchronously, but later reads from the same preferences see the
        // value at once.
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
