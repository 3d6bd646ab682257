/*
 * Returning true stops the webview's own load, so only URLs that UrlInterceptor handles are taken
 * over; a null or false answer lets the webview load them normally.
 */
package com.minolin.tapsdk.internal.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client of the survey wall webview: links to the paths the page named load with their security
 * token.
 */
internal class ActivityWebViewClient(private val activity: TRWebViewActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        UrlInterceptor.loadUrlWithToken(view, request.url.toString()) == true
}
