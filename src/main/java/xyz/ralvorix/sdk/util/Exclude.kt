/*
 * Marks a field at runtime so Gson serialisation skips it.
 */
package xyz.ralvorix.sdk.util

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
