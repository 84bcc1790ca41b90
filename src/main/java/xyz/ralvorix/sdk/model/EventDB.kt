/*
 * Room database whose only table is event, reached through eventDao. Its converters let Room store
 * Event's JsonObject and LocalDateTime fields.
 */
package xyz.ralvorix.sdk.model

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import xyz.ralvorix.sdk.adapters.JsonAndDateConverter
import xyz.ralvorix.sdk.model.dao.EventDao

@Database(entities = [Event::class], version = kRoomDatabaseVersion, exportSchema = false)
@TypeConverters(JsonAndDateConverter::class)
abstract class EventDB: RoomDatabase() {
    abstract fun eventDao(): EventDao
}

private const val kRoomDatabaseVersion = 4
