/*
 * Watches page loads and failures in the orchestrator web view. Page starts and HTTP errors reach
 * logcat only when the log level is DEBUG. Resource errors also go to captureSdkError as LOG
 * events, and the message includes the SDK state. When the render process dies, the web view is
 * detached from this client, destroyed and cleared from the orchestrator. Returning true tells the
 * system the app handled the loss, so the app process is not killed.
 */
package com.minolin.tapsdk.internal.webview

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.state.EventType
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.RemoteLogger

/**
 * WebViewClient for the Orchestrator WebView.
 */
@Suppress("ktlint:standard:max-line-length")
internal class OrchestratorWebViewClient(private val orchestrator: Orchestrator) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val message = "Load url: $url"

        if (LogSettings.logLevel == LogLevel.DEBUG) {
            Log.i("[TR] TROrchestratorWebView", message, null)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

        val errorMessage = "onReceivedError: ${error?.description
            ?: "Unknown error"} url: ${request?.url} sdk->[${orchestrator.sdkStateHolder.state}]"

        if (LogSettings.logLevel == LogLevel.DEBUG) {
            Log.e("[TR] TROrchestrator", errorMessage, null)
        }
        val eventDetail = SdkEventDetail(
            message = errorMessage,
            className = "TROrchestrator"
        )

        orchestrator.captureSdkError(eventDetail, EventType.LOG, false)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, response)
        val message = "onReceivedHttpError: $response"

        if (LogSettings.logLevel == LogLevel.DEBUG) {
            Log.e("[TR] TROrchestratorWebView", message, null)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Before API 26 the detail cannot be queried, so the crash flag defaults to true. From 26
        // on it comes from detail and is null when detail is null.
        var didCrash: Boolean? = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            didCrash = detail?.didCrash()
        }

        // The loss is logged only while the orchestrator still holds a web view.
        orchestrator.orcaWebView?.let {
            RemoteLogger.logRemote(
                "TROrchestrator.configureWebViewClient",
                "orca webview received onRenderProcessGone from system to reclaim " +
                    "resources. didCrash: $didCrash.",
                null,
            )
        }

        orchestrator.orcaWebView?.let {
            // Swapping in a plain WebViewClient keeps later callbacks from the dead view away from
            // this client.
            it.webViewClient = WebViewClient()
            it.destroy()
            orchestrator.orcaWebView = null
        }

        return true
    }
}
