/*
 * OkHttp interceptor that passes every response through unchanged, first writing any non-2xx
 * response, such as a 404, to the debug log under its tag.
 */
package xyz.ralvorix.sdk.util

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

private const val ERROR_INTERCEPTOR_TAG: String = "ErrorInterceptor"

class ErrorInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isSuccessful) {
            Log.d(ERROR_INTERCEPTOR_TAG, "Response is $response")
        }
        return response
    }
}
