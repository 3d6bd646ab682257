/*
 * Decides what happens to a script once the orchestrator's health check answers. On success it
 * evaluates the script in orcaWebView and passes the result to the optional callback. If that web
 * view is null, nothing runs and the callback is never called. On failure while the SDK is neither
 * initializing nor not_started_yet, restartOnFailure selects between queueing the script as a
 * PendingTransaction and restarting orca, or failing the evaluation. A failure during those two
 * startup states is dropped without a callback.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.RemoteLogger

/**
 * Callback for JavaScript evaluation.
 */
internal class JsEvaluationCallback(
    private val orchestrator: Orchestrator,
    private val script: String,
    private val callback: ((String?) -> Unit)?,
    private val restartOnFailure: Boolean
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        handleEvaluationResult(message, success)
    }

    private fun handleEvaluationResult(message: String, success: Boolean) {
        when {
            success -> orchestrator.orcaWebView?.let { webView ->
                webView.evaluateJavascript(
                    script
                ) { value ->
                    deliverResult(script, callback, value)
                }
            }

            orchestrator.sdkStateHolder.state !in setOf(
                SdkState.initializing,
                SdkState.not_started_yet
            ) -> {
                when (restartOnFailure) {
                    true -> {
                        val errorMessage =
                            "$message. js-message: [$script] callback: [$callback] sdk status: [${orchestrator.sdkStateHolder.state}] restarting orca."
                        RemoteLogger.logRemote(
                            "TROrchestrator.evaluateJavascript",
                            errorMessage,
                            null,
                            "orca_revive",
                            "revive_attempt",
                            null,
                        )
                        // Adding under the orchestrator's monitor orders the add with other blocks
                        // synchronized on the same object.
                        synchronized(orchestrator) {
                            orchestrator.pendingTransactions.add(PendingTransaction(script, callback))
                        }
                        orchestrator.restartOrca()
                    }

                    false -> Orchestrator.failEvaluation(orchestrator, script, callback, false)
                }
            }
        }
    }

    companion object {
        private fun deliverResult(
            message: String,
            callback: ((String?) -> Unit)?,
            value: String?
        ) {
            callback?.invoke(value)
        }
    }
}
