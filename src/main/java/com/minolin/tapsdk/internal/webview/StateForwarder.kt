package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.WebViewState

internal class StateForwarder(private val orchestrator: Orchestrator) : (WebViewState) -> Unit {
    /**
     * Reads screenStateListener on every call, so a listener set later still gets states. A null
     * listener drops them.
     */
    override fun invoke(state: WebViewState) {
        orchestrator.screenStateListener?.invoke(state)
    }
}
