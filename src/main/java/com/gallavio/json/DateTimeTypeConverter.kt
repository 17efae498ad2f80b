/*
 * Lets Gson read and write Joda DateTime values as ISO 8601 strings: output always uses the full
 * date-time pattern with milliseconds and offset, while input goes through the more lenient ISO
 * parser.
 */
package com.gallavio.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import org.joda.time.DateTime

internal class DateTimeTypeConverter : JsonSerializer<DateTime>,
    JsonDeserializer<DateTime> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DateTime? {
        // An empty string gives null instead of a parse exception.
        return if (json.asString != null && json.asString.isNotEmpty()) {
            org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(json.asString)
        } else null
    }

    override fun serialize(
        src: DateTime,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val formatter =
            org.joda.time.format.ISODateTimeFormat.dateTime()
        return JsonPrimitive(formatter.print(src))
    }
}
