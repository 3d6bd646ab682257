/*
 * Runs when the restart timer fires. If the restart is still pending, it marks initialization
 * failed and logs a revive failure; if InitPayloadHandler already cleared restartPending, it does
 * nothing.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.RemoteLogger

internal class RestartTimeoutHandler(
    private val orchestrator: Orchestrator
) : () -> Unit {
    override fun invoke() {
        if (orchestrator.restartPending) {
            orchestrator.restartPending = false
            orchestrator.sdkStateHolder.state = SdkState.initialization_failed
            RemoteLogger.logRemote("TROrchestrator.startRestartTimer", "orca restart timed out", null, "orca_revive", "revive_failure")
        }
    }
}
