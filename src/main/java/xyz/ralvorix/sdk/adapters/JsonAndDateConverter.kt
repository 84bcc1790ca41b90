/*
 * Room converters store JsonObject as its Gson JSON text and LocalDateTime as epoch milliseconds
 * in the device's default time zone. A null passes through as null in each direction.
 */
package xyz.ralvorix.sdk.adapters

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Room does not create this class itself; an instance must be supplied when the database is built.
 */
@ProvidedTypeConverter
class JsonAndDateConverter {
    @TypeConverter
    fun fromString(value: String?): JsonObject? {
        return value?.let{ Gson().fromJson(value, JsonObject::class.java) }
    }

    @TypeConverter
    fun jsonObjectToString(value: JsonObject?): String? {
        return value?.let{ Gson().toJson(value) }
    }

    /**
     * Reading after the default zone changes yields a shifted wall-clock time.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): LocalDateTime? {
        return value?.let {
            LocalDateTime.ofInstant(
                Instant.ofEpochMilli(value),
                ZoneId.systemDefault()
            )
        }
    }

    @TypeConverter
    fun localDateTimeToTimestamp(value: LocalDateTime?): Long? {
        return value?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
    }
}
