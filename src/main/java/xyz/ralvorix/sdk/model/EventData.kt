/*
 * Event name plus optional free-form JSON properties, embedded into Event's row.
 */
package xyz.ralvorix.sdk.model

import com.google.gson.JsonObject

data class EventData(
    val name: String,
    val properties: JsonObject? = null
)
