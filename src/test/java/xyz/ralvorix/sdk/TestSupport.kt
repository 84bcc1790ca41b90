package xyz.ralvorix.sdk

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import xyz.ralvorix.sdk.adapters.JsonAndDateConverter
import xyz.ralvorix.sdk.model.EventDB

/** One key for every test: DataStore keeps it for the whole run. */
const val API_KEY = "test-key"

val context: Context get() = RuntimeEnvironment.getApplication()

/** An app's lifecycle, moved on the main thread as an app's is. */
class TestOwner(state: Lifecycle.State) : LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this).apply { currentState = state }
}

/** The event database, opened as Ralvorix opens it. */
fun eventDb(): EventDB = Room.databaseBuilder(context, EventDB::class.java, "event-db")
    .addTypeConverter(JsonAndDateConverter())
    .fallbackToDestructiveMigration()
    .build()

/** Room and the advertising-id call refuse the main thread, which runs the tests. */
fun <T> offMain(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

/** Polls for up to 20 s until [check] holds. */
fun until(check: () -> Boolean) {
    repeat(200) { if (check()) return; Thread.sleep(100) }
    throw AssertionError("condition not met in time")
}

/** Repeats [call] until the persistent id is ready and it queues something. */
fun whenReady(call: suspend () -> List<Long>): List<Long> = offMain {
    var ids = call()
    repeat(100) { if (ids.isEmpty()) { delay(100); ids = call() } }
    ids
}
