/*
 * The two kinds of event an Event row can be tagged with.
 */
package xyz.ralvorix.sdk.model

enum class EventType {
    CUSTOM,
    DEFAULT
}
