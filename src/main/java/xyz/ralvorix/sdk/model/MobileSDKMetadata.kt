/*
 * Per-event metadata; ts defaults to the local time when the object is created.
 */
package xyz.ralvorix.sdk.model

import java.time.LocalDateTime

data class MobileSDKMetadata(
    val persistentId: String,
    val ts: LocalDateTime = LocalDateTime.now(),
    val appID: String,
    val adId: String?
)
