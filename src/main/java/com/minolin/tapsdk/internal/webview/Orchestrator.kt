/*
 * Owns the hidden web view that runs the orchestrator page, together with the JS bridge the page
 * uses to call back into the app. Construction creates and configures the web view and starts an
 * asynchronous URL build; InitPayloadHandler later marks the SDK initialized. restartOrca reloads
 * the page with revive flag 1. It is guarded by a timer, and both RestartTimeoutHandler and
 * InitPayloadHandler clear restartPending. Scripts run on the main thread through EvaluateJsTask,
 * and failEvaluation routes errors by the script's leading function name.
 */
package com.minolin.tapsdk.internal.webview

import android.content.Context
import android.os.Message
import android.webkit.WebSettings
import android.webkit.WebView
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRGrantBoostResponseListener
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.InitConfigHandler
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.callback.WebViewJsInterface
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.ClosedState
import com.minolin.tapsdk.internal.state.EventType
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.state.SdkStateHolder
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.utils.TimerManager
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.LinkedList

internal class Orchestrator(
    val apiToken: String,
    var userIdentifier: String?,
    val context: Context,
    var presentationCallback: InitConfigHandler,
    var rewardCallback: TRRewardCallback?,
    var sdkReadyCallback: TRSdkReadyCallback?,
    var errorCallback: TRErrorCallback,
    var qqDataCallback: TRQQDataCallback?,
    val manualInit: Boolean,
    val sdkStateHolder: SdkStateHolder
) {
    var orcaWebView: WebView? = null
    var surveyWallWebView: WebView? = null
    var dialogWebView: WebView? = null
    var jsBridge: WebViewJsInterface? = null
    var contentErrorCallback: TRErrorCallback? = null
    var sendAttributesErrorCallback: TRErrorCallback? = null
    var grantBoostListener: TRGrantBoostResponseListener? = null
    /**
     * Set by restartOrca. Cleared by InitPayloadHandler on success, by RestartTimeoutHandler on
     * timeout, or by startOrca when creating the web view throws.
     */
    var restartPending = false
    var screenStateListener: ((WebViewState) -> Unit)? = null
    var pendingMessage: Message? = null
    var contentCallback: TRContentCallback? = null
    /**
     * InitPayloadHandler locks the orchestrator, re-runs or fails each entry after a restart, then
     * clears the queue.
     */
    val pendingTransactions: LinkedList<PendingTransaction> = LinkedList()
    /**
     * These forwarders are property initializers declared above the init block, so they exist
     * before startOrca hands them to the bridge; moving init above them would pass nulls.
     */
    val stateListener: StateForwarder = StateForwarder(this)
    val eventListener: ContentCallbackForwarder = ContentCallbackForwarder(this)
    val initCallback: InitPayloadHandler = InitPayloadHandler(this)

    init {
        // Revive flag 0 marks a first start.
        startOrca(0)
    }

    /**
     * Does nothing while the SDK is initializing or not started yet, or when offline. Otherwise it
     * starts the restart timer, sets the state to initializing with restartPending, and closes the
     * shown screen. It then detaches the controller's webViewManager listener and pending message
     * and rebuilds the URL with flag 1, reusing the existing web view if there is one.
     */
    fun restartOrca() {
        val currentState = sdkStateHolder.state
        if (currentState != SdkState.initializing && currentState != SdkState.not_started_yet) {
            if (!NetworkUtils.isOnline(context)) return
            TimerManager.startTimer("restartTimer", RestartTimeoutHandler(this))
            SdkController.tagStored = false
            sdkStateHolder.state = SdkState.initializing
            restartPending = true
            screenStateListener?.invoke(ClosedState)
            SdkController.webViewManager?.let { manager ->
                manager.screenStateListener = null
                manager.pendingMessage = null
            }
            if (orcaWebView != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    OrcaUrlBuilder(this@Orchestrator, 1).build()
                }
            } else {
                startOrca(1)
            }
        }
    }

    /**
     * Reports false at once without a web view. Otherwise it asks the page for the type of
     * window.appDidBecomeActive, and reportOrcaHealth judges the answer later on the result
     * callback.
     */
    fun checkOrcaHealth(onOrcaIsOk: (Boolean, String) -> Unit) {
        val webView = orcaWebView
        if (webView == null) {
            onOrcaIsOk.invoke(false, "orcaWebView null")
            return
        }
        webView.evaluateJavascript(
            "typeof window.appDidBecomeActive"
        ) { result ->
            reportOrcaHealth(onOrcaIsOk, result)
        }
    }

    /**
     * Always creates a new WebView. The property is assigned before configureWebView, which relies
     * on it. A throw from creation or configuration marks initialization failed and reports
     * service unavailable; the URL build runs later on an IO coroutine, outside this try.
     */
    fun startOrca(reviveFlag: Int?) {
        try {
            val webView = WebView(context)
            orcaWebView = webView
            configureWebView(webView)
            CoroutineScope(Dispatchers.IO).launch {
                OrcaUrlBuilder(this@Orchestrator, reviveFlag).build()
            }
        } catch (e: Throwable) {
            restartPending = false
            sdkStateHolder.state = SdkState.initialization_failed
            RemoteLogger.logRemote("TROrchestrator.initialize", "Failed to initialize: ${e.message}")
            TapErrorCodes.SERVICE_UNAVAILABLE.let {
                errorCallback.onMinoLinDidError(TRError(it.code, it.errorMessage()))
            }
        }
    }

    /**
     * Sends the detail as JSON to the page's captureSdkEvent with the event type's ordinal. Single
     * quotes are escaped because the JSON sits inside a single-quoted JS literal, so it's becomes
     * it\'s. Exceptions are swallowed.
     */
    fun captureSdkError(detail: SdkEventDetail, errorType: EventType, uncaughtError: Boolean) {
        try {
            val eventData = mutableMapOf(
                "message" to detail.message,
                "class_name" to detail.className
            )
            val eventJson = JSONObject(eventData)
            evaluateScript(
                "captureSdkEvent(${errorType.ordinal}, ${4}, '${eventJson.toString().replace("'", "\\'")}', $uncaughtError)"
            )
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Enables JavaScript, DOM storage and multiple windows, and exposes the bridge as
     * window.Android, keeping it in jsBridge for InitPayloadHandler. The clients are set on the
     * orcaWebView property rather than on the parameter, so the caller must assign the property
     * first.
     */
    fun configureWebView(orcaWebView: WebView) {
        with(orcaWebView.settings) {
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        WebViewJsInterface(rewardCallback, presentationCallback, eventListener, stateListener, initCallback, errorCallback, qqDataCallback).apply {
            jsBridge = this
            orcaWebView.addJavascriptInterface(this, "Android")
        }
        this.orcaWebView?.webViewClient = OrchestratorWebViewClient(this)
        this.orcaWebView?.webChromeClient = OrcaWebChromeClient(this)
    }

    /**
     * Runs on the main thread and passes true as EvaluateJsTask's third argument;
     * InitPayloadHandler's restart replay passes false instead.
     */
    fun evaluateScript(message: String, callback: ((String?) -> Unit)? = null) {
        CoroutineScope(Dispatchers.Main).launch {
            EvaluateJsTask(this@Orchestrator, message, true, callback).evaluate()
        }
    }

    companion object {
        /**
         * Tells the page true or false for whether the app supplied this callback; it does nothing
         * while the controller has no webViewManager.
         */
        fun setQqDataCallbackAvailable(callback: TRQQDataCallback?) {
            SdkController.webViewManager?.let {
                it.evaluateScript("setCallbackAvailable('qq_data', ${callback != null})")
            }
        }

        fun setRewardCallbackAvailable(callback: TRRewardCallback?) {
            SdkController.webViewManager?.let {
                it.evaluateScript("setCallbackAvailable('reward', ${callback != null})")
            }
        }

        /**
         * evaluateJavascript returns the typeof string JSON-encoded, such as "\"function\"" or
         * "\"undefined\"", so a substring check separates the two.
         */
        private fun reportOrcaHealth(onOrcaIsOk: (Boolean, String) -> Unit, result: String) {
            val orcaIsOk = !result.contains("undefined")
            onOrcaIsOk.invoke(orcaIsOk, if (orcaIsOk) "" else "failed orca health-check")
        }

        /**
         * Reports service unavailable to the listener matching the script's leading name (content,
         * user attributes or boost); other scripts get no callback. With restart true, as
         * InitPayloadHandler passes, the remote log is skipped.
         */
        fun failEvaluation(orchestrator: Orchestrator, message: String, callback: ((String?) -> Unit)?, restart: Boolean) {
            val error = TapErrorCodes.SERVICE_UNAVAILABLE.let {
                TRError(it.code, it.description)
            }
            if (message.startsWith("showContentForPlacement")) {
                orchestrator.contentErrorCallback?.onMinoLinDidError(error)
            } else if (message.startsWith("sendUserAttributes")) {
                orchestrator.sendAttributesErrorCallback?.onMinoLinDidError(error)
            } else if (message.startsWith("grantBoost")) {
                val response = TRGrantBoostResponse(null, false, error)
                orchestrator.grantBoostListener?.onGrantBoostResponse(response)
            }
            if (!restart) {
                RemoteLogger.logRemote(
                    "TROrchestrator.evaluateJavascript",
                    "2nd attempt failed.  message: [$message]  callback: [$callback]  sdk status: [${orchestrator.sdkStateHolder.state}]"
                )
            }
        }
    }
}
