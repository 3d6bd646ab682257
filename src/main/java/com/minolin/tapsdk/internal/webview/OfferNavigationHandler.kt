/*
 * Bridge entry that sends an offer URL into the wall's WebView.
 */
package com.minolin.tapsdk.internal.webview

import android.webkit.WebView

/**
 * Opens the offer URL the survey wall page navigates to in the wall's webview, with the security
 * token where the page asked for one. Bridge calls arrive off the main thread.
 */
internal class OfferNavigationHandler(
    private val activity: TRWebViewActivity,
    private val webView: WebView
) : (String) -> Unit {
    override fun invoke(offerUrl: String) {
        activity.runOnUiThread {
            // Only a null answer from loadUrlWithToken leads to the plain loadUrl; an answer of
            // true or false skips it.
            if (UrlInterceptor.loadUrlWithToken(webView, offerUrl) == null) webView.loadUrl(offerUrl)
        }
    }
}
