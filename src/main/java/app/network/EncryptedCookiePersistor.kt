/*
 * Stores OkHttp cookies in a private SharedPreferences file named "CookiePersistence". Each cookie
 * is serialized with SerializableCookie, passed through Aessifier.aessify and stored under a key
 * built from its identity. loadAll reverses that chain with unaessify and decode. saveAll and
 * removeAll group their changes into one edit and commit it synchronously. A single cookie that
 * fails is logged and skipped, so it does not abort the rest of the batch.
 */
package app.network

import android.content.Context
import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie
import com.gallavio.security.Aessifier
import com.gallavio.util.AppLogger
import okhttp3.Cookie

class EncryptedCookiePersistor(context: Context) : CookiePersistor {

    private val logTag = "EncryptedCookiePersistor"
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    // Key built from scheme, domain, path and name of the cookie
    private fun cookieKey(cookie: Cookie): String =
        (if (cookie.secure) "https" else "http") + "://" + cookie.domain + cookie.path + "|" + cookie.name

    private fun decryptValue(value: String) = Aessifier.unaessify(value)

    private fun deserializeCookie(serializedCookie: String): Cookie =
        SerializableCookie().decode(serializedCookie)

    private fun encryptValue(value: String) = Aessifier.aessify(value)

    private fun loadErrorMessage(): String = "Error while loading cookies"

    private fun saveErrorMessage(): String = "Error while saving cookies"

    private fun serializeCookie(cookie: Cookie): String =
        SerializableCookie().encode(cookie)

    override fun saveAll(cookies: Collection<Cookie>) {
        sharedPreferences.edit().apply {
            cookies.forEach { cookie ->
                try {
                    // If serialization or aessify throws, only this cookie is left out; the others
                    // are still written by the single commit.
                    putString(cookieKey(cookie), encryptValue(serializeCookie(cookie)))
                } catch (e: Throwable) {
                    AppLogger.errorWithCause(logTag, { saveErrorMessage() }, e)
                }
            }
        }.commit()
    }

    override fun loadAll(): List<Cookie> {
        val result = mutableListOf<Cookie>()
        sharedPreferences.all.forEach { (_, value) ->
            if (value != null) {
                try {
                    // Every entry in the file is cast to String. A non-string value, a failed
                    // unaessify or a failed decode is logged inside the try and skipped.
                    result.add(deserializeCookie(decryptValue(value as String)))
                } catch (e: Throwable) {
                    AppLogger.errorWithCause(logTag, { loadErrorMessage() }, e)
                }
            }
        }
        return result
    }

    override fun clear() {
        sharedPreferences.edit().clear().commit()
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        sharedPreferences.edit().apply {
            // Keys are rebuilt from the given cookies, so an entry is removed only if its secure
            // flag, domain, path and name all match.
            cookies.forEach { remove(cookieKey(it)) }
        }.commit()
    }
}
