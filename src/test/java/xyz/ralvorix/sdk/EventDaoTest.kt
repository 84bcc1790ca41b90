/*
 * Exercises the event DAO against a Room database opened the way the SDK opens it. It inserts
 * rows, reads them through a LiveData query, updates them, deletes one, then deletes all. Every
 * DAO call runs on an IO thread through offMain. The LiveData observer is registered on the test's
 * main thread and only receives values when the paused Robolectric main looper is idled.
 */
package xyz.ralvorix.sdk

import android.os.Looper
import com.google.gson.JsonObject
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ralvorix.sdk.model.Event
import xyz.ralvorix.sdk.model.EventData
import xyz.ralvorix.sdk.model.EventIdentity
import xyz.ralvorix.sdk.model.EventType
import xyz.ralvorix.sdk.model.MobileSDKMetadata

@RunWith(RobolectricTestRunner::class)
class EventDaoTest {
    private val db = eventDb()
    private val dao = db.eventDao()

    @After
    fun closeDb() = db.close()

    /**
     * Each call builds an equal event for the same name, so expected values can be rebuilt and
     * compared by data-class equality once the id is copied in.
     */
    private fun event(name: String) = Event(
        type = EventType.CUSTOM,
        data = EventData(name, JsonObject().apply { addProperty("level", 3) }),
        identity = EventIdentity("0xwallet", null),
        // Stored as epoch milliseconds, so the test's time has no finer part.
        metadata = MobileSDKMetadata("pid", LocalDateTime.of(2026, 12, 16, 9, 30, 5, 250_000_000), "app", null)
    )

    @Test
    fun queueCallsStoreAndReturnEventsAsGiven() {
        val (first, second) = offMain { dao.insertAll(event("first"), event("second")) }

        var loaded: List<Event>? = null
        dao.loadAllByIds(listOf(first)).observeForever { loaded = it }
        until { shadowOf(Looper.getMainLooper()).idle(); loaded != null }
        assertEquals(listOf(event("first").copy(id = first)), loaded)

        val renamed = event("renamed").copy(id = first)
        assertEquals(1, offMain { dao.updateEvents(renamed) })
        assertEquals(0, offMain { dao.updateEvents(event("absent").copy(id = 999)) })
        // The update reaches the still-registered observer asynchronously, so the looper is idled
        // until the renamed row shows up.
        until { shadowOf(Looper.getMainLooper()).idle(); loaded == listOf(renamed) }

        offMain { dao.delete(renamed) }
        assertEquals(listOf(second), offMain { dao.getAll().map { it.id } })
        offMain { dao.deleteAllEvents() }
        assertEquals(emptyList<Event>(), offMain { dao.getAll() })
    }
}
