/*
 * Shows one page full screen in a WebView built in code.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Plain screen that shows the page of the Intent's data URI, used for the legal links of the
 * content dialog.
 */
class TRSimpleWebView : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // Without a data URI the WebView stays blank, and the activity does not finish itself.
        intent.data?.let { webView.loadUrl(it.toString()) }
    }
}
