/*
 * Wraps one lazily built Gson instance that carries the caller-supplied hierarchy adapters plus
 * the DateTime and Item converters, and uses it both to parse and to produce JSON. Syntax errors
 * while parsing and I/O errors while serializing are logged and turned into null results, so
 * callers must handle null rather than those exceptions.
 */
package com.gallavio.json

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaItemDeserializer
import com.gallavio.util.AppLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException

import java.io.Serializable

import org.joda.time.DateTime

class JsonParserImpl(
    private val typeAdapters: Map<Class<*>, Any> = mapOf()
) : JsonParser {

    /*
     * The gson instance is computed lazily to prevent to execute gsonBuilder code if is not
     * needed.
     */
    private val gson: Gson by lazy {
        val builder = GsonBuilder()
        // Each map key is registered as a hierarchy adapter, so it also covers subclasses of that
        // key.
        for (typeAdapterEntry in typeAdapters.entries) {
            builder.registerTypeHierarchyAdapter(
                typeAdapterEntry.key,
                typeAdapterEntry.value
            )
        }
        builder.registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter())
        builder.registerTypeAdapter(Item::class.java, MediaItemDeserializer())
        builder.create()
    }

    override fun <T> fromJson(json: String, clazz: Class<T>): T? where T : Serializable {
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            AppLogger.error(TAG, { parseErrorMessage(json) }, e)
            null
        }
    }

    override fun <T> toJson(obj: T?): String? where T : Serializable {
        return try {
            // A null obj returns null without touching gson, so the lazy builder does not run.
            obj?.let { gson.toJson(it) }
        } catch (e: JsonIOException) {
            AppLogger.error(TAG, { serializeErrorMessage() }, e)
            null
        }
    }

    private fun parseErrorMessage(json: String) = "Error parsing this json: $json"

    private fun serializeErrorMessage() = "Error converting an object to json"

    companion object {

        /**
         * Builds a parser with no extra hierarchy adapters.
         */
        @JvmStatic
        fun create(): JsonParser = JsonParserImpl()

        private const val TAG = "JsonParserImpl"
    }
}
