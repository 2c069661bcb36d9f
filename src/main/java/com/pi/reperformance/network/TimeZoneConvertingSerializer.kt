/*
 * Gson adapter for Joda DateTime that writes and reads ISO-8601 text without milliseconds. It
 * writes a null value as an empty string and reads empty text back as null.
 */
package com.pi.reperformance.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

class TimeZoneConvertingSerializer : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    private val formatter = ISODateTimeFormat.dateTimeNoMillis()

    override fun serialize(src: DateTime?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(if (src == null) "" else src.toString(formatter))
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): DateTime? {
        if (json?.asString?.isEmpty() == true) {
            return null
        }
        // Any offset in the text is honored, and the result is then moved to UTC: 10:00:00+02:00
        // becomes 08:00:00Z, the same instant.
        return formatter.parseDateTime(json?.asString).withZone(DateTimeZone.UTC)
    }
}
