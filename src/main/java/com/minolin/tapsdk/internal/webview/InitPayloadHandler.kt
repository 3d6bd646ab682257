/*
 * Handles the init payload that the JS bridge receives as initCallback. It stores the payload's
 * user identifier, marks the SDK initialized and runs a storeTag script, then branches on
 * restartPending. After a restart it cancels the restart timer and, under the orchestrator's lock,
 * either re-runs or fails every queued transaction according to a feature toggle, then empties the
 * queue. On a first start it tells the page which optional callbacks exist and fires the ready
 * callback.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.FeatureToggles
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.utils.TimerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitPayloadHandler(
    private val orchestrator: Orchestrator
) : (TRInitPayload) -> Unit {
    override fun invoke(payload: TRInitPayload) {
        if (orchestrator.userIdentifier != payload.userIdentifier) {
            orchestrator.userIdentifier = payload.userIdentifier
        }
        orchestrator.sdkStateHolder.state = SdkState.initialized
        orchestrator.evaluateScript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
        // restartOrca sets this flag; clearing it here before the timer fires makes
        // RestartTimeoutHandler do nothing.
        if (orchestrator.restartPending) {
            TimerManager.cancelTimer("restartTimer")
            RemoteLogger.logRemote("TROrchestrator.sdkInitCallback", "pending transactions: ${orchestrator.pendingTransactions}", null, "orca_revive", "revive_success")
            orchestrator.restartPending = false
            synchronized(orchestrator) {
                if (orchestrator.pendingTransactions.isNotEmpty()) {
                    val retryLastCallback = FeatureToggles.isToggleEnabled("retry_last_callback_on_restart")
                    for (tx in orchestrator.pendingTransactions) {
                        if (retryLastCallback) {
                            CoroutineScope(Dispatchers.Main).launch {
                                EvaluateJsTask(orchestrator, tx.message, false, tx.callback).evaluate()
                            }
                        } else {
                            // Passing restart true sends the service-unavailable error to the
                            // matching listener but skips the second-attempt remote log.
                            Orchestrator.failEvaluation(orchestrator, tx.message, tx.callback, true)
                        }
                    }
                    orchestrator.pendingTransactions.clear()
                }
            }
        } else {
            Orchestrator.setRewardCallbackAvailable(orchestrator.jsBridge?.rewardCallback)
            Orchestrator.setQqDataCallbackAvailable(orchestrator.jsBridge?.qqDataCallback)
            orchestrator.sdkReadyCallback?.onMinoLinSdkReady()
        }
    }
}
