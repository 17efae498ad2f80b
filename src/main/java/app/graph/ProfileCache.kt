/*
 * Keeps a single Profile as a JSON string under one key in a private SharedPreferences file, and
 * can read it back, overwrite it or remove it. All three operations go through the one preferences
 * instance opened when the cache is constructed, so they always act on the same stored entry.
 */
package app.graph

import android.content.Context
import android.content.SharedPreferences
import com.facebook.Profile
import org.json.JSONException
import org.json.JSONObject

class ProfileCache {
    private val preferences: SharedPreferences = FacebookSdk.getApplicationContext()
        .getSharedPreferences(ProfileCacheSharedPreference, Context.MODE_PRIVATE)

    fun loadProfile(): Profile? {
        var profile: Profile? = null
        val jsonObject = preferences.getString(ProfileCacheKey, null)
        if (jsonObject != null) {
            // A malformed stored string is swallowed here, so a corrupt entry yields null exactly
            // like a missing one.
            try {
                profile = Profile(JSONObject(jsonObject))
            } catch (ignored: JSONException) {
            }
        }
        return profile
    }

    fun saveProfile(profile: Profile) {
        profile.b()?.let { jsonObject ->
            preferences.edit()
                .putString(ProfileCacheKey, jsonObject.toString())
                .apply()
        }
    }

    fun clearCachedProfile() {
        preferences.edit().remove(ProfileCacheKey).apply()
    }

    companion object {
        private const val ProfileCacheKey = "com.facebook.ProfileManager.CachedProfile"
        private const val ProfileCacheSharedPreference = "com.facebook.AccessTokenManager.SharedPreferences"
    }
}
