/*
 * Holds a phone profile record as nullable strings and converts it to and from a JsonObject under
 * lowercase keys such as "deviceid" and "phonenumber". fromJson and toJson use the same seven
 * keys, so a record written by toJson can be read back by fromJson. fromModelAndActive builds a
 * partial record with only the model and active values set.
 */
package com.gallavio.domain.profile

import org.json.JSONException
import json.JsonObject

data class ProfileModelPhone(
    var phoneNumber: String? = null,
    var deviceId: String? = null,
    val modelId: String? = null,
    val carrierId: String? = null,
    val countryA2: String? = null,
    val active: String? = null,
    val converttmz: String? = null,
) {
    companion object Factory {
        @JvmStatic
        fun fromModelAndActive(modelId: String, active: String): ProfileModelPhone {
            return ProfileModelPhone(
                modelId = modelId,
                active = active
            )
        }

        @JvmStatic
        fun fromJson(jsonObject: JsonObject): ProfileModelPhone {
            // Each read passes null as the fallback value for its key.
            val deviceId = jsonObject.optString("deviceid", null)
            val modelId = jsonObject.optString("modelid", null)
            val carrierId = jsonObject.optString("carrierid", null)
            val countryA2 = jsonObject.optString("countrya2", null)
            val active = jsonObject.optString("active", null)
            val converttmz = jsonObject.optString("converttmz", null)
            val phoneNumber = jsonObject.optString("phonenumber", null)

            // The values are passed by position, so this order must match the constructor's
            // declaration order (phoneNumber first), not the order of the reads above; reordering
            // them would put values into the wrong fields.
            return ProfileModelPhone(
                phoneNumber,
                deviceId,
                modelId,
                carrierId,
                countryA2,
                active,
                converttmz
            )
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun toJson(phone: ProfileModelPhone): JsonObject {
            val jsonObject = JsonObject()
            jsonObject.put("deviceid", phone.deviceId)
            jsonObject.put("modelid", phone.modelId)
            jsonObject.put("carrierid", phone.carrierId)
            jsonObject.put("countrya2", phone.countryA2)
            jsonObject.put("active", phone.active)
            jsonObject.put("converttmz", phone.converttmz)
            jsonObject.put("phonenumber", phone.phoneNumber)
            return jsonObject
        }
    }
}
