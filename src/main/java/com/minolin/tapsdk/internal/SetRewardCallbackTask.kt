/*
 * Installs the reward callback on the web-view bridge, or clears it with null, and then reports it
 * to Orchestrator.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.internal.webview.Orchestrator

internal class SetRewardCallbackTask(
    private val rewardCallback: TRRewardCallback?,
) {
    fun run() {
        val manager = SdkController.webViewManager
        manager?.jsBridge?.rewardCallback = rewardCallback
        // Orchestrator is told whenever the manager exists, even when a null bridge skipped the
        // assignment above.
        manager?.let {
            Orchestrator.setRewardCallbackAvailable(
                rewardCallback
            )
        }
    }
}
