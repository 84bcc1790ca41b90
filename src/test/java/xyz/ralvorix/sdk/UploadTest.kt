/*
 * Checks the upload path against a MockWebServer that the SDK's base URL points at. A refused
 * upload leaves the queued rows in place. The scheduled upload posts them as a JSON array with the
 * API key header, and only afterwards are they deleted. It also checks the JSON adapters used on
 * the wire.
 */
package xyz.ralvorix.sdk

import android.util.Log
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import xyz.ralvorix.sdk.adapters.EventIdentityAdapter
import xyz.ralvorix.sdk.adapters.LocalDateTimeAdapter
import xyz.ralvorix.sdk.model.EventIdentity
import xyz.ralvorix.sdk.util.WebService

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @Test
    fun queuedEventsAreSentAndDeletedOnlyWhenTheServerAcceptsThem() {
        val server = MockWebServer().apply { start() }
        WebService.baseUrl = server.url("/").toString()
        val owner = TestOwner(Lifecycle.State.RESUMED)
        val ralvorix = Ralvorix(context, owner)
        offMain { ralvorix.initialize(API_KEY) }
        val properties = JsonObject().apply { addProperty("item", "sword") }
        val ids = whenReady { ralvorix.identify("0xwallet", "user-1") } + offMain { ralvorix.track("purchase", properties) }
        val db = eventDb()
        // Only the rows this test queued are compared, since the event database file is opened
        // under the same name by other code.
        fun queued() = offMain { db.eventDao().getAll() }.filter { it.id in ids }
        val queued = queued()

        // Refused: nothing is deleted.
        server.enqueue(MockResponse().setResponseCode(401).setBody("\"invalid API key\""))
        // The task is run once by hand with a wrong key; the 401 answer must leave the rows as
        // they were.
        offMain { UploadTask(db, "wrong-key").run() }
        assertEquals("wrong-key", server.takeRequest().getHeader("X-Api-Key"))
        assertEquals(queued, queued())
        // The curl line holds the events, so it is logged only where the tag's debug logging is on.
        assertTrue(ShadowLog.getLogsForTag("DebugInterceptor").isEmpty())
        ShadowLog.setLoggable("DebugInterceptor", Log.DEBUG)

        // Accepted by the first scheduled upload, 15 s after the key arrived.
        server.enqueue(MockResponse().setBody("\"stored 2 events\""))
        // Waits up to 40 s for the scheduled request; the !! fails the test if none arrives.
        val request = server.takeRequest(40, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/events/mobile", request.path)
        assertEquals(API_KEY, request.getHeader("X-Api-Key"))
        val sent = JsonParser.parseString(request.body.readUtf8()).asJsonArray.map { it.asJsonObject }
        assertEquals(2, sent.size)
        // The local row id stays out of the payload.
        sent.forEach { assertFalse(it.has("id")) }
        val identify = sent.single { it["data"].asJsonObject["name"].asString == "IDENTIFY" }
        assertEquals(JsonParser.parseString("""{"address":"0xwallet","customerUserId":"user-1"}"""), identify["identity"])
        val ts = queued.single { it.data.name == "IDENTIFY" }.metadata.ts
        // ts goes out as epoch milliseconds in the system default zone, so the stored
        // LocalDateTime is converted the same way to compare.
        assertEquals(ts.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), identify["metadata"].asJsonObject["ts"].asLong)
        assertEquals(properties, sent.single { it["data"].asJsonObject["name"].asString == "purchase" }["data"].asJsonObject["properties"])
        // With debug logging on, the logged curl line shows the key header redacted and never the
        // key itself.
        assertTrue(ShadowLog.getLogsForTag("DebugInterceptor").any { "x-api-key: <redacted>" in it.msg && API_KEY !in it.msg })

        // Rows are deleted after the 2xx answer on another thread, so this polls until they are
        // gone.
        until { queued().isEmpty() }
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        db.close()
        server.shutdown()
    }

    @Test
    fun wireAdaptersWriteWhatTheServerReads() {
        val identity = EventIdentityAdapter()
        // A blank customer user id is left out, a null identity writes JSON null, and reading
        // ignores unknown fields and field order.
        assertEquals("""{"address":"0xwallet"}""", identity.toJson(EventIdentity("0xwallet", " ")))
        assertEquals("null", identity.toJson(null))
        assertEquals(EventIdentity("0xwallet", "user-1"), identity.fromJson("""{"address":"0xwallet","extra":[1],"customerUserId":"user-1"}"""))

        val time = LocalDateTimeAdapter()
        val ts = LocalDateTime.of(2026, 12, 16, 9, 30, 5, 250_000_000)
        assertEquals(ts, time.fromJson(time.toJson(ts)))
    }
}
