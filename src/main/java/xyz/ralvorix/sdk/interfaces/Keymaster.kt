package xyz.ralvorix.sdk.interfaces

import kotlinx.coroutines.flow.Flow

/**
 * Keys arrive as a Flow, so more than one may be emitted over time.
 */
interface Keymaster {
    /*
    * Interface that will let developers provide key at their own time
    * */
    fun keyFlow(): Flow<String>
}
