/*
 * Delivers a content-shown event for one placement to the bridge's event listener. It is built
 * with the bridge and placement and then invoked; eventListener is read at call time, so a
 * listener set after construction still gets the event.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyContentShown(
    private val bridge: WebViewJsInterface,
    private val placement: TRPlacement,
){
       operator fun invoke() {
        try {
            // A null placement tag is passed on as an empty string. Without a listener, nothing
            // runs.
            bridge.eventListener?.onMinoLinContentShown(placement.tag ?: "")
        } catch (t: Throwable) {
            // Exceptions thrown by the listener are logged remotely and swallowed, so they never
            // reach the caller.
            logRemote("TRJSInterface.onMinoLinContentShownForPlacement", "callback failed: ", t)
        }
    }
}
