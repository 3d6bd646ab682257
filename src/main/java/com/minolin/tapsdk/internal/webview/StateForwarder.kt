package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.BackButtonState

internal class StateForwarder(private val orchestrator: Orchestrator) : (BackButtonState) -> Unit {
    /**
     * Reads restartListener on every call, so a listener set later still gets states. A null
     * listener drops them.
     */
    override fun invoke(state: BackButtonState) {
        orchestrator.restartListener?.invoke(state)
    }
}
