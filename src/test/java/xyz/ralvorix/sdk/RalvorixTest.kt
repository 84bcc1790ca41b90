/*
 * Drives Ralvorix's public calls under Robolectric with the real DataStore and event database,
 * then reads back what they stored. Each test builds Ralvorix with an owner held at CREATED and
 * queues events through whenReady, which calls again while nothing is queued because the
 * persistent id isn't ready yet. It then loads each queued row by id from a separate database
 * connection to check its type, data, identity and metadata.
 */
package xyz.ralvorix.sdk

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ralvorix.sdk.model.Event
import xyz.ralvorix.sdk.model.EventData
import xyz.ralvorix.sdk.model.EventIdentity
import xyz.ralvorix.sdk.model.EventType

@RunWith(RobolectricTestRunner::class)
class RalvorixTest {
    private val db = eventDb()

    @After
    fun closeDb() = db.close()

    private fun ralvorix() = Ralvorix(context, TestOwner(Lifecycle.State.CREATED))

    private fun stored(key: Preferences.Key<String>) = offMain { context.dataStore.data.first()[key] }

    /**
     * single fails the test when no row, or more than one, has the id.
     */
    private fun event(id: Long): Event = offMain { db.eventDao().getAll().single { it.id == id } }

    @Test
    fun setUpMakesOnePersistentIdThatLastsUntilDestroy() {
        val first = ralvorix()
        val second = ralvorix()
        val firstId = whenReady { first.track("first", JsonObject()) }.single()
        val secondId = whenReady { second.track("second", JsonObject()) }.single()

        val persistentId = stored(first.ralvorixPreferencePersistentId)
        assertNotNull(persistentId)
        assertEquals(persistentId, event(firstId).metadata.persistentId)
        assertEquals(persistentId, event(secondId).metadata.persistentId)

        first.destroy()
        offMain { context.dataStore.edit { it[first.ralvorixPreferencePersistentId] = "renewed" } }
        // The second instance still follows DataStore, so its events pick up the edited id once
        // the change reaches it; until polls because that happens asynchronously.
        until { event(offMain { second.track("second", JsonObject()) }.single()).metadata.persistentId == "renewed" }
        // The destroyed instance keeps stamping the id it held before the edit.
        assertEquals(persistentId, event(offMain { first.track("first", JsonObject()) }.single()).metadata.persistentId)
    }

    @Test
    fun initializeStoresTheKeyAndIgnoresABlankOne() {
        val ralvorix = ralvorix()
        offMain { ralvorix.initialize(API_KEY) }
        assertEquals(API_KEY, stored(ralvorix.ralvorixPreferenceApiKey))
        assertEquals(API_KEY, offMain { ralvorix.keyFlow().first() })

        // A blank key leaves both the stored key and the key flow at the earlier value.
        offMain { ralvorix.initialize(" ") }
        assertEquals(API_KEY, stored(ralvorix.ralvorixPreferenceApiKey))
        assertEquals(API_KEY, offMain { ralvorix.keyFlow().first() })
    }

    @Test
    fun identifyStoresTheIdentityAndQueuesAnIdentifyEvent() {
        val ralvorix = ralvorix()
        val ids = whenReady { ralvorix.identify("0xwallet", "user-1") }
        assertEquals(1, ids.size)
        val event = event(ids[0])
        assertEquals(EventType.DEFAULT, event.type)
        assertEquals("IDENTIFY", event.data.name)
        assertEquals(EventIdentity("0xwallet", "user-1"), event.identity)
        assertEquals(stored(ralvorix.ralvorixPreferencePersistentId), event.metadata.persistentId)
        assertEquals(context.packageName, event.metadata.appID)
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).id, event.metadata.adId)
        assertEquals("user-1", stored(ralvorix.ralvorixPreferenceCustomerUserId))

        // The flag sits in the client's companion object, so finally resets it even when an
        // assertion fails, keeping it off for later tests.
        AdvertisingIdClient.limitAdTracking = true
        try {
            // The id is ready by now, so one call queues a row; the blank customer user id passed
            // here clears the stored one, as the last assertion shows, while the wallet address
            // stays.
            val limited = event(offMain { ralvorix.identify("0xwallet", " ") }.single())
            assertNull(limited.metadata.adId)
        } finally {
            AdvertisingIdClient.limitAdTracking = false
        }
        assertEquals("0xwallet", stored(ralvorix.ralvorixPreferenceWalletAddress))
        assertNull(stored(ralvorix.ralvorixPreferenceCustomerUserId))
    }

    @Test
    fun trackQueuesACustomEventWithItsProperties() {
        val ralvorix = ralvorix()
        val properties = JsonObject().apply { addProperty("item", "sword"); addProperty("price", 12) }
        val event = event(whenReady { ralvorix.track("purchase", properties) }.single())
        assertEquals(EventType.CUSTOM, event.type)
        assertEquals(EventData("purchase", properties), event.data)
        assertNull(event.identity)
        assertEquals(stored(ralvorix.ralvorixPreferencePersistentId), event.metadata.persistentId)
    }
}
