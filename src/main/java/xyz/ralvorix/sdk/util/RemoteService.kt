/*
 * Declares an empty interface that places no requirements on implementers.
 */
package xyz.ralvorix.sdk.util

interface RemoteService
