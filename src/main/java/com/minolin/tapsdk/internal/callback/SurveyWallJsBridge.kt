/*
 * Exposes two methods to page JavaScript. One parses a JSON payload and passes its offer URL to
 * the navigation handler; the other sends a message string back into the web view as a script
 * call.
 */
package com.minolin.tapsdk.internal.callback

import android.webkit.JavascriptInterface
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.webview.OfferNavigationHandler
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class SurveyWallJsBridge(
    private val offerNavigationCallback: OfferNavigationHandler
) {
    @JavascriptInterface
    fun onHandleOfferNavigation(payload: String?) {
        // ignoreUnknownKeys lets payloads carry extra fields. A new Json instance is built on
        // every call.
        val json = Json { ignoreUnknownKeys = true }
        payload?.let {
            // A JSON null, or a null offer_url, skips the handler; malformed JSON makes
            // decodeFromString throw.
            json.decodeFromString<TROfferNavigationPayload?>(it)?.also { decoded ->
                decoded.offerUrl?.also(offerNavigationCallback)
            }
        }
    }

    @JavascriptInterface
    fun onSurveyWallMessage(payload: String?) {
        payload?.also {
            // Keep the payload inside a single-quoted JavaScript string literal
            val escaped = payload
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
            // For example, it's becomes sdkMessageReceived('it\'s'). If webViewManager is null,
            // the message is dropped.
            SdkController.webViewManager?.evaluateScript("sdkMessageReceived('$escaped')")
        }
    }
}
