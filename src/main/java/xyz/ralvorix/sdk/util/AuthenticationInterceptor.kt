/*
 * Declares an OkHttp interceptor type for handling outgoing requests.
 */
package xyz.ralvorix.sdk.util

import okhttp3.Interceptor
import okhttp3.Response

class AuthenticationInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        TODO("Not yet implemented")
    }
}
