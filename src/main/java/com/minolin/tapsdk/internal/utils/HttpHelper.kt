/*
 * Posts JSON strings to one fixed events endpoint, with optional caller headers, through a
 * connection instrumented by Firebase Performance Monitoring. post writes the UTF-8 body, then
 * reads the whole response, decompressing it when any response header value mentions gzip, and
 * returns the text with the status code. On failure, the open streams are closed and the original
 * exception is rethrown, so callers must handle IOException and other errors themselves.
 */
package com.minolin.tapsdk.internal.utils

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

internal class HttpHelper {
    /**
     * The endpoint is fixed at construction. Headers may be null, in which case only the content
     * headers set in post are sent.
     */
    internal constructor(headers: HashMap<String, String>?) {
        this.headers = headers
        this.eventsUrl = URL("https://api.surveys.example/supply_api/v4/events")
    }

    private val eventsUrl: URL
    private val headers: HashMap<String, String>?

    @Throws(IOException::class)
    fun post(body: String): HttpResponse {
        val method = "POST"
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val con =
            FirebasePerfUrlConnection.instrument(eventsUrl.openConnection()) as HttpURLConnection
        con.useCaches = false
        con.doInput = true
        // method is always "POST" here, so output is always enabled and the body is always written
        // below.
        con.doOutput = method != "DELETE"
        con.useCaches = false
        // Connect and read each time out after 30 seconds.
        con.connectTimeout = 30000
        con.readTimeout = 30000
        con.requestMethod = "POST"

        // Caller headers are set first, so the Content-Type and Accept values below replace any
        // entries with the same names; any error while copying them is ignored.
        if (headers != null) {
            try {
                for (key in headers.keys) {
                    con.setRequestProperty(key, headers[key])
                }
            } catch (t: Throwable) {
            }
        }
        con.setRequestProperty("Content-Type", "application/json")
        con.setRequestProperty("Accept", "application/json")

        // request body
        con.requestMethod = "POST"
        var os: BufferedOutputStream? = null
        var br: BufferedReader? = null
        try {
            if (method != "DELETE") {
                // Getting the output stream opens the connection, so every request property must
                // be set before this point.
                os = BufferedOutputStream(con.getOutputStream())
                os.write(bytes)
                os.flush()
                os.close()
            }

            // response body
            if (hasGzipResponse(con)) {
                // Reading header fields in hasGzipResponse has already sent the request and waited
                // for the response headers.
                br = BufferedReader(
                    InputStreamReader(GZIPInputStream(con.getInputStream()), StandardCharsets.UTF_8),
                    8192
                )
            } else {
                br = BufferedReader(
                    InputStreamReader(con.getInputStream(), "UTF-8"),
                    8192
                )
            }
            val sb = StringBuilder()
            var output: String?
            while (br.readLine().also { output = it } != null) sb.append(output)
            br.close()

            // response code
            val response = HttpResponse()
            response.body = sb.toString()
            // The status code is read after the body. For codes of 400 and up, getInputStream
            // throws, so those responses reach the caller as an exception, not as an HttpResponse.
            response.statusCode = con.responseCode
            return response
        } catch (e: Throwable) {
            try {
                br?.close()
            } catch (ignored: IOException) {
            }
            try {
                os?.close()
            } catch (ignored: IOException) {
            }
            throw e
        }
    }

    companion object {
        @JvmStatic
        fun hasGzipResponse(connection: URLConnection): Boolean {
            val headers = connection.headerFields
            for (headerKey in headers.keys) {
                val headerValues = headers[headerKey]!!
                for (headerValue in headerValues) {
                    if (headerValue.contains("gzip")) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
