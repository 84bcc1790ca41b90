package xyz.ralvorix.sdk.util

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

private const val DEBUG_INTERCEPTOR_TAG: String = "DebugInterceptor"

/**
 * Builds out a cURL string of the HTTP request so you can easily replicate the call from your
 * terminal as needed.
 */
class DebugInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // The body holds user ids, wallet addresses and ad ids: the line is only built and logged
        // where this tag's debug logging is on (adb shell setprop log.tag.DebugInterceptor DEBUG).
        if (Log.isLoggable(DEBUG_INTERCEPTOR_TAG, Log.DEBUG)) {
            // Build cURL string from req
            val curl = buildCurlCommand(req)
            // Send to logcat
            Log.d(DEBUG_INTERCEPTOR_TAG, curl)
        }
        // Perform actual request
        return chain.proceed(req)
    }

    private fun buildCurlCommand(request: Request): String {
        // Only the first value of a repeated header appears in the command.
        val headerString = request.headers.toMultimap().map { (key, value) ->
            // Keep the API key out of the log
            val shown = if (key.equals("X-Api-Key", ignoreCase = true)) "<redacted>" else value.first()
            "-H '$key: $shown'"
        }.joinToString(" \\\n")

        // Writing the body into a separate buffer leaves the request itself unchanged for
        // chain.proceed.
        val bodyBuffer = Buffer()
        request.body?.writeTo(bodyBuffer)

        // trimIndent strips the shared indentation but keeps the backslash line continuations.
        return """
            curl --verbose -X '${request.method}' \
                '${request.url}' \
                $headerString \
                -d '${bodyBuffer.readUtf8()}'
        """.trimIndent()
    }
}
