package com.minolin.tapsdk.internal.webview

import android.net.Uri
import android.net.UrlQuerySanitizer
import android.webkit.WebView
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.state.EventType

object UrlInterceptor {

    /**
     * Intercepts and modifies the URL before it's loaded in the WebView.
     * Appends security parameters (token and timestamp) to the URL if conditions are met.
     *
     * @param url The original URL to be loaded
     * @return Modified URL with security parameters, or null if no modification needed
     */
    fun appendSecurityParams(url: String): String? {
        // Any missing placement, hash map or entry for this tag means there is nothing to
        // append, so the caller gets null and loads the URL unchanged.
        val placementTag = SdkController.placement?.tag
            ?: return null

        val securityHashes = SdkController.securityHashes
            ?: return null

        val securityHash = securityHashes[placementTag]
            ?: return null

        // Define parameters to add
        val params = hashMapOf(
            "sec_token" to securityHash.token!!,
            "sec_timestamp" to securityHash.timestamp!!
        )

        // Process each parameter
        var modifiedUrl = url
        for ((key, value) in params) {
            // Check if parameter already exists
            val urlQuerySanitizer = UrlQuerySanitizer(modifiedUrl)
            // The URL is parsed again for each key, so the second parameter sees any change made
            // for the first.
            val currentValue = urlQuerySanitizer.getValue(key)

            modifiedUrl = when {
                // Parameter doesn't exist - add it
                currentValue == null -> {
                    Uri.parse(modifiedUrl)
                        .buildUpon()
                        .appendQueryParameter(key, value)
                        .build()
                        .toString()
                }

                // Parameter exists but value is different - replace it
                currentValue != value -> {
                    // Unlike the append branch, this edits the raw string instead of rebuilding
                    // through Uri; only the parameter's own key=value text is replaced.
                    modifiedUrl.replace("$key=$currentValue", "$key=$value")
                }

                // Parameter exists and value is correct - no changes needed
                else -> modifiedUrl
            }
        }

        // Only return modified URL if changes were made
        return if (modifiedUrl != url) modifiedUrl else null
    }

    /**
     * Loads a URL in the WebView with a security token appended.
     * Checks if the URL contains any of the security URL paths the page set,
     * and if so, appends a security token to the URL before loading.
     *
     * @param webview The WebView instance where the URL should be loaded.
     * @param url The URL string to be loaded.
     * @return `true` if the URL was loaded with a token, otherwise `null`
     *         (no matching path, no change to the URL, or an exception occurred).
     */

    fun loadUrlWithToken(webview: WebView, url: String?): Boolean? {
        return try {
            // A null url becomes the string "null" here, which simply matches no path.
            val urlStr = url.toString()
            SdkController.securityUrlPaths?.forEach { urlPath ->
                if (urlStr.contains(urlPath)) {

                    appendSecurityParams(urlStr)
                        ?.let { updatedUrl ->

                            webview.loadUrl(updatedUrl)
                            // Non-local return from the inline forEach: this exits
                            // loadUrlWithToken itself.
                            return true
                        }

                    // Only the first path found in the URL is tried; an unchanged URL ends the
                    // search here.
                    return null
                }
            }
            null

        } catch (e: Exception) {
            // Also catches the null assertions on token and timestamp inside appendSecurityParams,
            // so callers see the same null as no match.
            val errorDetail = SdkEventDetail(
                "[didLoadUrlWithToken] ${e.message}",
                "TRWebViewActivity"
            )

            SdkController.webViewManager?.captureSdkError(
                errorDetail, EventType.ERROR, uncaughtError = false
            )
            null
        }
    }
}
