/*
 * Forwards a page-requested height to the state listener as a DimensionsState. The height stays in
 * the page's units here; DialogStateListener multiplies it by the display density, so 300 at
 * density 2.0 becomes 600 pixels.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.state.DimensionsState
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyWebViewDimensions(
    private val bridge: WebViewJsInterface,
    private val dimensionsConfiguration: DialogDimensions
){
    operator fun invoke() {
        try {
            // Wraps the configured dimensions in a DimensionsState for the state listener. With no
            // handler, nothing happens.
            bridge.stateListener?.invoke(
                DimensionsState(dimensionsConfiguration.height)
            )
        } catch (t: Throwable) {
            // Listener exceptions are logged remotely, not rethrown.
            logRemote("TRJSInterface.updateWebViewDimensions", "callback failed: ", t)
        }
    }
}
