/*
 * Retrofit contract that posts a batch of events as JSON to events/mobile, passing the API key in
 * a header.
 */
package xyz.ralvorix.sdk.util

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import xyz.ralvorix.sdk.model.Event

interface APIService {
    @POST("events/mobile")
    @Headers("Content-Type: application/json")
    suspend fun trackEvents(@Header("X-Api-Key") key: String, @Body data: List<Event>): Response<String>
}
