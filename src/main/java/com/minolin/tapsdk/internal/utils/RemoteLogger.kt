/*
 * Sends one log event to the events endpoint per call, on a new coroutine on the IO dispatcher, so
 * the caller neither waits nor sees a failure. A given throwable adds its stack trace, cut to 512
 * characters, to the message. The message is then wrapped in JSON with fixed level and platform
 * fields plus SdkController values read at send time.
 */
package com.minolin.tapsdk.internal.utils

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.storage.ParameterStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

internal object RemoteLogger {
    fun logRemote(
        tag: String,
        message: String,
        throwable: Throwable? = null,
        logCategory: String? = null,
        logCategoryDetail: String? = null,
        eventData: JSONObject? = null
    ) {
        // A fresh scope per call is tied to no lifecycle or parent job.
        val remoteLoggingScope = CoroutineScope(Dispatchers.IO)
        remoteLoggingScope.launch {
            var msg = message
            if (throwable != null) {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                var revisedStacktrace = sw.toString()
                // Only the first 512 characters of the printed trace are kept; for example, a
                // 3000-character trace is appended after a space as its first 512 characters.
                if (revisedStacktrace.length > 512) {
                    revisedStacktrace = revisedStacktrace.substring(0, 512)
                }
                msg += " $revisedStacktrace"
            }
            try {
                val http = HttpHelper(ParameterStore.getHeaders())
                val eventPayload = JSONObject()
                // The log level is 4 for every event, and the placement tag falls back to "none"
                // when no placement is set.
                eventPayload.put("log_level", 4)
                eventPayload.put("platform_type", "sdk")
                eventPayload.put("tag", tag)
                eventPayload.put("active_placement_tag", SdkController.placement?.tag ?: "none")
                eventPayload.put("app_in_foreground", SdkController.appInForeground)
                eventPayload.put("webview_type_open", SdkController.openWebViewType.webViewType)
                eventPayload.put("message", msg)
                // Optional fields are added only when given, so absent ones are left out of the
                // JSON instead of being sent as null.
                if (logCategory != null) {
                    eventPayload.put("log_category", logCategory)
                }
                if (logCategoryDetail != null) {
                    eventPayload.put("log_category_detail", logCategoryDetail)
                }
                if (eventData != null) {
                    eventPayload.put("event_data", eventData)
                }
                // The returned response is not inspected. Any exception, including one from
                // building the payload, is swallowed by the catch below.
                http.post(
                    eventPayload.toString()
                )
            } catch (t: Throwable) {
            }
        }
    }
}
