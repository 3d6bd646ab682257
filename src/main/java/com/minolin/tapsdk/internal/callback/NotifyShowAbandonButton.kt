package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyShowAbandonButton(
    private val bridge: WebViewJsInterface
){
    operator fun invoke() {
        try {
            // Sends AbandonState to the handler. With no handler, nothing happens.
            bridge.stateListener?.invoke(
                AbandonState
            )
        } catch (t: Throwable) {
            // Handler failures are logged remotely and swallowed.
            logRemote("TRJSInterface.showAbandonButton", "callback failed: ", t)
        }
    }
}
