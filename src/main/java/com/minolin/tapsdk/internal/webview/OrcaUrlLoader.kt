/*
 * Loads a built URL into the orchestrator web view. When the device is offline it reports a
 * no-internet error through the error callback instead and leaves the SDK state unchanged.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes

internal class OrcaUrlLoader(
    private val orchestrator: Orchestrator,
    private val url: String
) {
    fun load() {
        if (!NetworkUtils.isOnline(orchestrator.context)) {
            val connectionError = TapErrorCodes.NO_INTERNET_CONNECTION
            orchestrator.errorCallback.onMinoLinDidError(
                TRError(
                    connectionError.code,
                    connectionError.description
                )
            )
        } else {
            // The state becomes initializing only once a load is actually attempted.
            orchestrator.sdkStateHolder.state = SdkState.initializing
            orchestrator.orcaWebView?.loadUrl(url)
        }
    }
}
