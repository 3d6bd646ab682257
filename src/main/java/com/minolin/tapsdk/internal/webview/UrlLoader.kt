/*
 * Loads a URL returned by a script into the given WebView.
 */
package com.minolin.tapsdk.internal.webview

import android.webkit.URLUtil
import android.webkit.WebView

/**
 * Receives a script result; when it is a URL, the URL is loaded in the given webview.
 */
internal class UrlLoader(private val webView: WebView) : (String?) -> Unit {
    override fun invoke(result: String?) {
        // evaluateJavascript hands back JSON, so a string result arrives in double quotes
        val url = result?.trim('"')
        // isValidUrl is false for null and for the unquoted text null that a JSON null result
        // becomes, so the !! only ever meets a real URL.
        if (URLUtil.isValidUrl(url)) webView.loadUrl(url!!)
    }
}
