/*
 * Uploads every stored event in one batch and removes that batch from the local database once the
 * call succeeds. run blocks its thread while uploadNewEvents loads the events, sends them on the
 * IO dispatcher and folds the outcome. The returned text or null is discarded by run.
 */
package xyz.ralvorix.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import xyz.ralvorix.sdk.model.Event
import xyz.ralvorix.sdk.model.EventDB
import xyz.ralvorix.sdk.util.WebService

internal class UploadTask(private val eventDB: EventDB, private val apiKey: String) : Runnable {

    private fun findAllEvents(): List<Event> {
        return this.eventDB.eventDao().getAll()
    }

    /**
     * Called with the same list that was uploaded, not with a fresh read of the table.
     */
    internal fun clearEvents(events: List<Event>) {
        this.eventDB.eventDao().deleteEvents(events)
    }

    override fun run() {
        // runBlocking holds the executing thread until the upload and its cleanup have finished.
        runBlocking {
            uploadNewEvents()
        }
    }

    private suspend fun uploadNewEvents(): String? {
        // Load all events from database
        val events = this.findAllEvents()
        // With an empty table no network call is made and null is returned.
        if (events.isEmpty()) {
            return null
        }

        // Upload the events and remove them from the database on success
        return coroutineScope {
            val response = async(Dispatchers.IO) {
                WebService.makeCall { WebService.ralvorixAPI.trackEvents(
                    this@UploadTask.apiKey, events) }
            }
            withContext(Dispatchers.Default) {
                // On success the uploaded events are cleared and the result returned; on failure
                // they stay stored for a later run and the error text is returned.
                response.await().fold(
                    onSuccess = { result ->
                        clearEvents(events)
                        result
                    },
                    onFailure = { it.toString() }
                )
            }
        }
    }
}
