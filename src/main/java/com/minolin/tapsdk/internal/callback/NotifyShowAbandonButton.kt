/*
 * Tells the content screen, through the bridge's state listener, that back should now ask before
 * leaving; DialogStateListener stores this state as the activity's backButtonState.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyShowAbandonButton(
    private val bridge: WebViewJsInterface
){
    operator fun invoke() {
        try {
            // Sends AbandonState to the state listener. With no state listener, nothing happens.
            bridge.stateListener?.invoke(
                AbandonState
            )
        } catch (t: Throwable) {
            // Listener failures are logged remotely and swallowed.
            logRemote("TRJSInterface.showAbandonButton", "callback failed: ", t)
        }
    }
}
