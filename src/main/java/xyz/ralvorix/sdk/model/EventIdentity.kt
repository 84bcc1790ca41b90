/*
 * Optional address and customer user ID; either may be null.
 */
package xyz.ralvorix.sdk.model

data class EventIdentity(
    val address: String? = null,
    val customerUserId: String? = null
)
