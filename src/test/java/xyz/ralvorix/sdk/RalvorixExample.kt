package xyz.ralvorix.sdk

import android.util.Log
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import xyz.ralvorix.sdk.util.WebService

/**
 * An app's part, with Robolectric as its Android; a plain `mvn test` leaves it out. README.md says
 * how to run it against the stubs server.
 */
@RunWith(RobolectricTestRunner::class)
class RalvorixExample {
    @Test
    fun run() {
        // On the main thread, as the app comes to the foreground.
        val app = TestOwner(Lifecycle.State.RESUMED)
        val ralvorix = Ralvorix(context, app)
        WebService.baseUrl = System.getProperty("ralvorix.baseUrl")
        // Shows the upload's curl line, as adb shell setprop log.tag.DebugInterceptor DEBUG does.
        ShadowLog.setLoggable("DebugInterceptor", Log.DEBUG)

        offMain {
            ralvorix.initialize(System.getProperty("ralvorix.apiKey"))
            // Both return no rows until the persistent id is ready: whenReady asks again until then.
            println("identify queued rows " + whenReady { ralvorix.identify("0x52908400098527886E0F7030069857D2E4169EE7", "player-42") })
            val properties = JsonObject().apply { addProperty("level", 3); addProperty("score", 1200) }
            println("track queued rows " + ralvorix.track("level_completed", properties))
        }

        // The first upload starts 15 s after the key arrives.
        Thread.sleep(20_000)
        app.lifecycle.currentState = Lifecycle.State.DESTROYED
    }
}
