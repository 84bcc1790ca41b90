/*
 * Holds a server reply: success flag, count, untyped result and message.
 */
package xyz.ralvorix.sdk.util

data class APIResponse(
    val status: Boolean,
    val count: Int,
    val result: Any?,
    val message: String
)
