/*
 * Stores the API key, a persistent device id and the user identity in a preferences DataStore, and
 * writes identify and custom events into a Room database. Construction builds flows over the
 * DataStore that mirror each stored value into a field, opens the database, and creates an
 * EventUploader that takes its key from keyFlow. Callers pass an API key to initialize, then call
 * identify and track. These insert an event only once persistentId has been read from the store,
 * and otherwise return an empty list. destroy cancels the background collection started in init.
 */
package xyz.ralvorix.sdk

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.LifecycleOwner
import androidx.room.Room
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import xyz.ralvorix.sdk.adapters.JsonAndDateConverter
import xyz.ralvorix.sdk.interfaces.Keymaster
import xyz.ralvorix.sdk.model.Event
import xyz.ralvorix.sdk.model.EventDB
import xyz.ralvorix.sdk.model.EventData
import xyz.ralvorix.sdk.model.EventIdentity
import xyz.ralvorix.sdk.model.EventType
import xyz.ralvorix.sdk.model.MobileSDKMetadata
import xyz.ralvorix.sdk.model.kEventNameIdentity

private val RALVORIX_TAG = "Ralvorix"
private val kRalvorixSharedPreferencesName = "xyz.ralvorix.sdk.preferences"
private val kDBName = "event-db"

/**
 * The delegate gives one DataStore per process for this name, and every preference read and write
 * in this class goes through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
  name = kRalvorixSharedPreferencesName
)

class Ralvorix(
    val context: Context,
    val lifecycleOwner: LifecycleOwner
) : Keymaster {

    private var scope = CoroutineScope(CoroutineName(RALVORIX_TAG))

    internal val ralvorixPreferenceApiKey = stringPreferencesKey("ApiKey")
    internal val ralvorixPreferencePersistentId = stringPreferencesKey("PersistentId")
    internal val ralvorixPreferenceWalletAddress = stringPreferencesKey("WalletAddress")
    internal val ralvorixPreferenceCustomerUserId = stringPreferencesKey("CustomerUserId")

    // Last known key, set by storeApiKey and mirrored from apiKeyFlow.
    internal var apiKey: String? = null
    private val apiKeyFlow: Flow<String>
    private val db: EventDB
    private var eventUploader: EventUploader
    private var persistentId: String? = null
    private var persistentIdFlow: Flow<String>
    private var eventIdentity: EventIdentity? = null
    private var eventIdentityFlow: Flow<EventIdentity>

    var hasIdentity: Boolean

    init {
        // Emits the stored key, falling back to the in-memory apiKey and then to an empty string,
        // which the uploader ignores. The flow is cold, so the field is only updated while
        // something collects keyFlow.
        apiKeyFlow = context.dataStore.data
            .map { preferences ->
                preferences[ralvorixPreferenceApiKey] ?: apiKey ?: ""
            }.onEach {
                apiKey = it
            }

        // If the schema changes without a migration, the tables are dropped and recreated, so
        // events that were not yet uploaded are lost.
        db = Room.databaseBuilder(context, EventDB::class.java, kDBName)
            .addTypeConverter(JsonAndDateConverter())
            .fallbackToDestructiveMigration()
            .build()

        // Passing this as Keymaster makes the uploader read keys from apiKeyFlow.
        eventUploader = EventUploader(lifecycleOwner.lifecycle, db, this)

        persistentIdFlow = context.dataStore.data
            .map {
                it[ralvorixPreferencePersistentId] ?: ""
            }.map {
                // A blank stored id is replaced by a freshly generated and persisted one
                if (it.isBlank()) {
                    // The write makes the store emit again with the saved id, and that id then
                    // passes the blank check instead of generating another one.
                    generatePersistentId().also { id ->
                        storePersistentId(id)
                    }
                } else { it }
            }.onEach {
                persistentId = it
            }

        eventIdentityFlow = context.dataStore.data
            .map {
                // Absent entries give null fields, never a null EventIdentity.
                val address = it[ralvorixPreferenceWalletAddress]
                val userId = it[ralvorixPreferenceCustomerUserId]
                EventIdentity(address, userId)
            }.onEach {
                eventIdentity = it
            }
        hasIdentity = eventIdentity != null
        // This collection is what fills persistentId. Until its first emission persistentId is
        // null, and track and identify drop their events.
        scope.launch(Dispatchers.Default) {
            persistentIdFlow.collect {
                Log.d(RALVORIX_TAG, "persistentId = $it")
            }

            eventIdentityFlow.collect {
                Log.d(RALVORIX_TAG, "eventIdentity = $it")
            }
        }
    }

    // Stops only this object's coroutines; the uploader follows its own lifecycle.
    fun destroy() {
        scope.cancel()
    }

    internal suspend fun storePersistentId(value: String) {
        // Blank values are not written, so an existing id is never cleared through here.
        if (value.isNotBlank()) {
            context.dataStore.edit { preferences ->
                preferences[ralvorixPreferencePersistentId] = value
            }
        }
    }

    private suspend fun storeApiKey(value: String) {
        // A blank key changes neither the field nor the stored value.
        if (value.isNotBlank()) {
            apiKey = value
            context.dataStore.edit { preferences ->
                preferences[ralvorixPreferenceApiKey] = value
            }
        }
    }

    private suspend fun storeWalletAddress(value: String?) {
        context.dataStore.edit { preferences ->
            if (value.isNullOrBlank()) {
                preferences.remove(ralvorixPreferenceWalletAddress)
            } else {
                preferences[ralvorixPreferenceWalletAddress] = value
            }
        }
    }

    private suspend fun storeCustomerUserId(value: String?) {
        context.dataStore.edit { preferences ->
            if (value.isNullOrBlank()) {
                preferences.remove(ralvorixPreferenceCustomerUserId)
            } else {
                preferences[ralvorixPreferenceCustomerUserId] = value
            }
        }
    }

    private suspend fun storeEventIdentity(identity: EventIdentity) {
        // Two separate edits, so the store can emit once in between with the new address and the
        // old user id.
        storeWalletAddress(identity.address)
        storeCustomerUserId(identity.customerUserId)
    }

    suspend fun initialize(apiKey: String) {
        storeApiKey(apiKey)
    }

    suspend fun identify(
        walletAddress: String? = null,
        customerUserId: String? = null
    ): List<Long> {
        val identity = EventIdentity(walletAddress, customerUserId)
        storeEventIdentity(identity)
        // Set directly so the field holds the new identity without waiting for the flow.
        eventIdentity = identity

        // Metadata, and therefore the event, exists only when persistentId is known; adId may
        // still be null.
        val metadata = persistentId?.let { persistentId ->
            MobileSDKMetadata(
                persistentId = persistentId,
                appID = context.packageName,
                adId = generateAdId()
            )
        }

        val event = metadata?.let {
            Event(
                type = EventType.DEFAULT,
                data = EventData(kEventNameIdentity),
                metadata = metadata,
                identity = identity
            )
        }

        // With an event, the list that insertAll returns is passed back. Without one, an error is
        // logged and an empty list is returned.
        return event?.let {
            db.eventDao().insertAll(event)
        } ?: run {
            Log.e(RALVORIX_TAG, "IDENTITY $identity untracked because persistentId is empty")
            listOf()
        }
    }

    suspend fun track(name: String, properties: JsonObject): List<Long> {
        val metadata = persistentId?.let { persistentId ->
            MobileSDKMetadata(
                persistentId = persistentId,
                appID = context.packageName,
                adId = generateAdId()
            )
        }

        val event = metadata?.let {
            // Custom events carry no identity, even after identify has been called.
            Event(
                type = EventType.CUSTOM,
                data = EventData(name, properties),
                identity = null,
                metadata = metadata
            )
        }

        return event?.let {
            db.eventDao().insertAll(event)
        } ?: run {
            Log.e(RALVORIX_TAG, "Event $name untracked because persistentId is empty")
            listOf()
        }
    }

    override fun keyFlow(): Flow<String> {
        return apiKeyFlow
    }

    // Helpers
    internal suspend fun generatePersistentId(): String {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString()
    }

    private suspend fun generateAdId(): String? {
        // This call blocks while it queries Google Play services and throws if made on the main
        // thread. Any exception it raises propagates out of identify or track.
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

        Log.d(RALVORIX_TAG, "Got Ad Info: $adInfo")

        // The id is used only when ad tracking is not limited and the id is non-null. Otherwise
        // null is returned, and the event's metadata has no adId.
        if (!adInfo.isLimitAdTrackingEnabled) {
            adInfo.id?.let {
                return it
            }
        }

        Log.d(RALVORIX_TAG, "Couldn't use Advertising ID")
        return null
    }
}
