/*
 * Runs a periodic upload of stored events while the host lifecycle is at least STARTED and an API
 * key is known. The class registers itself as a lifecycle observer, and onCreate starts collecting
 * keys from the Keymaster; each non-blank key is saved and triggers enable. Start and resume call
 * enable, and pause and stop call disable. Destroy also shuts down the executor and cancels key
 * collection. enable and disable share the enabled flag and futureUploadTask under the object's
 * lock, so at most one UploadTask is scheduled at a time.
 */
package xyz.ralvorix.sdk

import android.util.Log
import androidx.annotation.RestrictTo
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import xyz.ralvorix.sdk.interfaces.Keymaster
import xyz.ralvorix.sdk.model.EventDB

private val UPLOADER_TAG = "EventUploader"
private val kCorePoolSize = 1
private val kInitialDelayInSeconds = 15L
/**
 * With a fixed delay this gap runs from the end of one upload to the start of the next, so a slow
 * upload pushes later runs back.
 */
private val kSubsequentDelayInSeconds = 60L

class EventUploader(
  val lifecycle: Lifecycle,
  val eventDB: EventDB,
  val keymaster: Keymaster
) : DefaultLifecycleObserver {

  private var futureUploadTask: ScheduledFuture<*>? = null
  /**
   * One worker runs uploads one after another. Periodic tasks stop when the executor shuts down,
   * and cancelled tasks leave the queue at once.
   */
  private val threadExecutor = ScheduledThreadPoolExecutor(kCorePoolSize).apply {
    setContinueExistingPeriodicTasksAfterShutdownPolicy(false)
    setRemoveOnCancelPolicy(true)
  }

  @RestrictTo(RestrictTo.Scope.TESTS)
  internal var apiKey: String? = null
  private var enabled = false
  /**
   * Assigned in onCreate, so onDestroy throws if onCreate never ran.
   */
  private lateinit var scope: CoroutineScope

  init {
    lifecycle.addObserver(this)
  }

  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
    Log.d(UPLOADER_TAG, "onCreate")
    scope = CoroutineScope(CoroutineName(UPLOADER_TAG))
    scope.launch(Dispatchers.Default) {
      keymaster.keyFlow().collect {
        Log.d(UPLOADER_TAG, "apiKey received")
        // Blank keys are skipped, so an empty stored key never enables uploading or overwrites an
        // earlier key.
        if(it.isNotBlank()) {
          apiKey = it
          enable()
        }
      }
    }
  }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
    Log.d(UPLOADER_TAG, "onDestroy")
    disable()
    threadExecutor.shutdown()
    scope.cancel()
  }

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
    Log.d(UPLOADER_TAG, "onPause")
    disable()
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
    Log.d(UPLOADER_TAG, "onResume")
    enable()
  }

  override fun onStart(owner: LifecycleOwner) {
    super.onStart(owner)
    Log.d(UPLOADER_TAG, "onStart")
    enable()
  }

  override fun onStop(owner: LifecycleOwner) {
    super.onStop(owner)
    Log.d(UPLOADER_TAG, "onStop")
    disable()
  }

  /**
   * Enable the uploader.
   */
  @RestrictTo(RestrictTo.Scope.TESTS)
  @Synchronized
  internal fun enable() {
    // onStart, onResume and the key collector (on a background thread) all call this, so the lock
    // and the guard stop a second upload task from being scheduled.
    if (enabled) return
    // A key can arrive while the app is in the background. Then nothing is scheduled, and the next
    // onStart or onResume tries again.
    if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      enabled = scheduleUploadTask()
    }
  }

  /**
   * Disable the uploader.
   */
  @Synchronized
  private fun disable() {
    if (!enabled) return
    enabled = false

    // Interrupts an upload that is in progress.
    futureUploadTask?.cancel(/* mayInterruptIfRunning = */ true)
    futureUploadTask = null
  }

  /**
   * Schedules the periodic upload task.
   *
   * @return `true` if the task is scheduled, `false` if the task was not scheduled.
   */
  private fun scheduleUploadTask(): Boolean {
    // Don't run the task twice.
    if (futureUploadTask != null && futureUploadTask?.isCancelled == false) return enabled
    // Read once so the blank check and the key handed to UploadTask are the same string even if
    // the collector writes apiKey meanwhile.
    val key = apiKey
    if(key.isNullOrBlank()) return false
    val task = UploadTask(eventDB, key)
    // The first upload attempt happens 15 seconds after scheduling
    futureUploadTask = threadExecutor.scheduleWithFixedDelay(
      task,
      kInitialDelayInSeconds,
      kSubsequentDelayInSeconds,
      TimeUnit.SECONDS
    )
    return true
  }
}
