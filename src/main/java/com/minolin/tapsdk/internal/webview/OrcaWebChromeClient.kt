/*
 * Keeps the page's request for a new window for later instead of opening a window here.
 */
package com.minolin.tapsdk.internal.webview

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Chrome client of the orchestrator WebView. A window the page opens is kept as the pending
 * message; the content screens hand their WebView to it through its WebViewTransport.
 */
internal class OrcaWebChromeClient(private val orchestrator: Orchestrator) : WebChromeClient() {
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        orchestrator.pendingMessage = resultMsg
        // Returning true tells the WebView that the window will come later through resultMsg. Each
        // new request overwrites the stored message.
        return true
    }
}
