/*
 * Holds one JSON parser, created once with the companion, that serializes any Serializable
 * snapshot and reads back the app list, call log and SMS snapshot types. @JvmStatic lets Java
 * callers skip the Companion reference.
 */
package com.gallavio.android.controller

import com.gallavio.json.JsonParser
import com.gallavio.json.JsonParserImpl
import java.io.Serializable

class SnapshotJson {
    companion object {
        private val jsonParser: JsonParser = JsonParserImpl.create()

        @JvmStatic
        fun <T : Serializable> toJson(model: T) = jsonParser.toJson(model)

        @JvmStatic
        fun fromJsonAppList(json: String) =
            jsonParser.fromJson(json, AppListSnapshot::class.java)

        @JvmStatic
        fun fromJsonCallLog(json: String) =
            jsonParser.fromJson(json, CallLogSnapshot::class.java)

        @JvmStatic
        fun fromJsonSms(json: String) =
            jsonParser.fromJson(json, SMSSnapshot::class.java)
    }
}
