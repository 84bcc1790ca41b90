package xyz.ralvorix.sdk.model

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import xyz.ralvorix.sdk.util.Exclude

@Entity(
    tableName = "event",
)
/**
 * Embedded fields are flattened into the "event" table, so column names across the embedded
 * classes must not collide.
 */
data class Event(
    // this primary key is just for the local db
    // we will exclude this when sending the events
    @PrimaryKey(autoGenerate = true) @Exclude val id: Long = 0,
    val type: EventType,
    @Embedded val data: EventData,
    @Embedded val identity: EventIdentity?,
    val sdkType: String = "android_sdk_full",
    @Embedded val metadata: MobileSDKMetadata
)

const val kEventNameIdentity = "IDENTIFY"
