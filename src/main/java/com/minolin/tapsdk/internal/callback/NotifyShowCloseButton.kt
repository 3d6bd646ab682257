/*
 * Signals through the bridge's state listener that back may now close the content;
 * DialogStateListener keeps CloseButtonState as the activity's backButtonState.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyShowCloseButton(
    private val bridge: WebViewJsInterface
){
    operator fun invoke() {
        try {
            // Sends CloseButtonState to the state listener. With no state listener, nothing happens.
            bridge.stateListener?.invoke(
                CloseButtonState
            )
        } catch (t: Throwable) {
            // Listener failures are logged remotely and swallowed.
            logRemote("TRJSInterface.showCloseButton", "callback failed: ", t)
        }
    }
}
