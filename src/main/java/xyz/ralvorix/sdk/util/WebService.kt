/*
 * Process-wide holder that lazily builds one Retrofit APIService and wraps suspend Retrofit calls
 * in a Kotlin Result. Its OkHttp client logs failed responses and debug cURL lines through network
 * interceptors. Gson converts LocalDateTime and EventIdentity with custom adapters and drops
 * Exclude fields.
 */
package xyz.ralvorix.sdk.util

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import xyz.ralvorix.sdk.adapters.EventIdentityAdapter
import xyz.ralvorix.sdk.adapters.LocalDateTimeAdapter
import xyz.ralvorix.sdk.model.EventIdentity
import java.time.LocalDateTime

object WebService {
    /**
     * The events server; ralvorixAPI reads it once, when it is built.
     */
    var baseUrl = "https://api.sdk.example/"

    val ralvorixAPI: APIService by lazy {
        // ErrorInterceptor wraps DebugInterceptor, so a request's cURL line is logged before any
        // error line for its response.
        val okHttpClient = OkHttpClient().newBuilder()
            .addNetworkInterceptor(ErrorInterceptor())
            .addNetworkInterceptor(DebugInterceptor())
            .build()

        val strategy = ExcludeAnnotationStrategy()

        val gson = GsonBuilder()
            .registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeAdapter())
            .registerTypeAdapter(EventIdentity::class.java, EventIdentityAdapter())
            .setExclusionStrategies(strategy)
            .create()

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        retrofit.create(APIService::class.java)
    }

    /**
     * A thrown error and a non-2xx response both become failures; a 2xx reply with an empty body,
     * such as a 204, gives success(null).
     */
    suspend fun<T : Any> makeCall(call: suspend () -> Response<T>): Result<T?> {
        val response: Response<T>
        try {
            response = call.invoke()
        } catch (t: Throwable) {
            return Result.failure(t)
        }
        if (!response.isSuccessful) {
            return Result.failure(HttpException(response))
        }
        return Result.success(response.body())
    }
}
