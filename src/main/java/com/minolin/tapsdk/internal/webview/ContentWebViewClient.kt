package com.minolin.tapsdk.internal.webview

import android.content.Intent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.utils.RemoteLogger

/**
 * Client for handling webview events in the NonActivityDialog.
 */
@Suppress("ktlint:standard:max-line-length")
internal class ContentWebViewClient(
    private val overlay: NonActivityDialog
) : WebViewClient() {

    /**
     * Builds a handleSurveyWallRedirect call from the page URL, error description and code. It
     * stores the call as statusText and runs it through the web view manager.
     */
    private fun injectRedirectScript(view: WebView?, error: WebResourceError?) {
        val errorCode = error?.errorCode
        val description = error?.description
        val failingUrl = view?.url

        // Each value is escaped so that a quote or newline cannot end the literal early. A null
        // value appears as the text null.
        val surveyWallWebClientRedirect =
            "handleSurveyWallRedirect('${jsEscape(failingUrl)}', '${jsEscape(description)}', '$errorCode')"
        overlay.statusText = surveyWallWebClientRedirect
        SdkController.webViewManager?.evaluateScript(overlay.statusText)
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal.
    private fun jsEscape(value: Any?): String? =
        value?.toString()
            ?.replace("\\", "\\\\")
            ?.replace("'", "\\'")
            ?.replace("\n", "\\n")
            ?.replace("\r", "\\r")

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs after every finished page with no error, so the script receives null for the
        // description and code.
        injectRedirectScript(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        injectRedirectScript(view, error)
    }

    /**
     * Removes the dead view from its parent; a missing parent throws and the error is ignored. It
     * then destroys the dialog web view and closes the dialog. Returning true keeps the app
     * process alive.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            (view?.parent as ViewGroup).removeView(view)
        } catch (ignore: Throwable) {
        }

        // A plain client is set before destroy so late callbacks do not reach this client.
        SdkController.webViewManager?.dialogWebView?.webViewClient = WebViewClient()
        SdkController.webViewManager?.dialogWebView?.destroy()
        SdkController.webViewManager?.dialogWebView = null

        RemoteLogger.logRemote(
            "TRDialogNonActivity.initWebView",
            "content webview received onRenderProcessGone from system to reclaim resources.",
            null,
        )
        overlay.cancelDialog()
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Legal pages open in TRSimpleWebView as a new task and are not loaded here. Without an
        // activity, the click is consumed and nothing opens.
        val url = request.url.toString()

        // Check if the URL matches the specific link to open in a custom UI view
        if (url.startsWith("https://www.survey-sdk.example/legal/")) {
            // Specify the URL to open in the custom view
            val uri = request.url

            // Open the URL in the custom WebView or other UI component
            overlay.getActivity()?.let { activity ->
                val intent = Intent(activity, TRSimpleWebView::class.java)
                intent.data = uri
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }

            // Return true to indicate the event is handled and block default behavior
            return true
        }

        // Otherwise, load the URL in the current WebView
        if (URLUtil.isValidUrl(url)) {
            view.loadUrl(url)
        }

        // Allow default behavior for other links
        return false
    }
}
