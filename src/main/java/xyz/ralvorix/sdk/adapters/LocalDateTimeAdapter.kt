/*
 * Gson adapter that writes LocalDateTime as epoch milliseconds in the default time zone, the same
 * form JsonAndDateConverter stores.
 */
package xyz.ralvorix.sdk.adapters

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

class LocalDateTimeAdapter : TypeAdapter<LocalDateTime>() {
    override fun write(writer: JsonWriter?, value: LocalDateTime?) {
        // A null value reaches value as a null Long, which writes JSON null.
        writer?.value(
            value
                ?.atZone(ZoneId.systemDefault())
                ?.toInstant()
                ?.toEpochMilli()
        )
    }

    override fun read(reader: JsonReader?): LocalDateTime {
        // Fails on a JSON null token.
        val ts = reader!!.nextLong()
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault())
    }
}
