/*
 * Helpers that read JSON fields with defaults and turn sapi error responses into SAPIException.
 * checkSuccess inspects an already parsed wrapper, while checkResponse parses a raw body as a
 * BaseApiWrapper and throws if it carries an error.
 */
@file:JvmName("SapiUtilsKt")

package app.folderutil

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.ErrorWrapper
import com.gallavio.sapi.SAPIException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.io.Serializable
import okhttp3.ResponseBody

internal fun JsonObject.getLongOr(what: String, default: Long?): Long? {
    // A key that is present is always converted with asLong, even when its value is JSON null.
    return if (has(what)) this[what].asLong else default
}

internal fun JsonObject.getString(what: String): String = getStringOr(what)

internal fun JsonObject.getStringOr(what: String, default: String = ""): String {
    return if (has(what)) this[what].asString else default
}

@Throws(IOException::class)
private fun parseError(body: ResponseBody): ErrorWrapper? {
    val type = object : TypeToken<BaseApiWrapper<*>>() {}.type
    @Suppress("CAST_NEVER_SUCCEEDS")
    val wrapper: BaseApiWrapper<*> = Gson().fromJson(body.string(), type) as BaseApiWrapper<*>
    return wrapper.error
}

/**
 * Throws if this response indicates an error from sapi.
 */
@Throws(SAPIException::class)
fun <T : Serializable> BaseApiWrapper<T>.checkSuccess(): BaseApiWrapper<T> {
    if (isErrorResponse) {
        throw SAPIException(error)
    }
    return this
}

@Throws(SAPIException::class, IOException::class)
fun ResponseBody.checkResponse(): ResponseBody {
    // Only a declared length of 0 skips parsing; an unknown length of -1 is parsed.
    if (contentLength() != 0L) {
        // parseError consumes the body through string(), so the body returned afterwards has
        // already been read.
        val errorWrapper = parseError(this)

        if (errorWrapper != null) {
            throw SAPIException(errorWrapper)
        }
    }

    return this
}
