/*
 * Callable that asks for a boost grant by tag. When SdkController has a stored tag, it hands the
 * listener to the web view manager and runs the grantBoost script. Otherwise it reports
 * SDK_NOT_READY to the listener on the main thread. In the ready path this call delivers no
 * response itself; it only stores the listener on the web view manager.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRGrantBoostResponseListener
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GrantBoostDispatcher(
    val boostTag: String,
    val listener: TRGrantBoostResponseListener?
) : () -> Unit {
    override fun invoke() {
        if (SdkController.tagStored) {
            val wvm = SdkController.webViewManager
            wvm?.grantBoostListener = listener
            // The tag goes through SdkController.escapeJsString before it is placed in the
            // single-quoted argument of grantBoost. If webViewManager is null, both steps are
            // skipped and the listener is not called here.
            wvm?.evaluateScript("grantBoost('${SdkController.escapeJsString(boostTag)}')")
        } else {
            // The coroutine is launched on Dispatchers.Main, so the error reaches the listener on
            // the main thread after invoke has returned, whichever thread called invoke.
            CoroutineScope(Dispatchers.Main).launch(block = {
                try {
                    val trError = TRError(
                        TapErrorCodes.SDK_NOT_READY.code,
                        TapErrorCodes.SDK_NOT_READY.description
                    )
                    // The response carries a null first value, false and the SDK_NOT_READY error.
                    val boostResponse = TRGrantBoostResponse(null, false, trError)
                    listener?.onGrantBoostResponse(boostResponse)
                } catch (th: Throwable) {
                    // Exceptions thrown by the listener are logged remotely together with the
                    // current controller state, and are not rethrown.
                    RemoteLogger.logRemote(
                        tag = "MinoLin.grantBoost",
                        message = "exception occurred. internal state: ${SdkController.stateHolder.state}",
                        throwable = th
                    )
                }
            })
        }
    }
}
