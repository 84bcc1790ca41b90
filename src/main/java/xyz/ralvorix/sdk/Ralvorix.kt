package xyz.ralvorix.sdk

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val RALVORIX_TAG = "Ralvorix"
private val kRalvorixSharedPreferencesName = "xyz.ralvorix.sdk.preferences"
private val kDBName = "event-db"

/**
 * A top-level delegate gives every Context one shared DataStore for this file name.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
  name = kRalvorixSharedPreferencesName
)
