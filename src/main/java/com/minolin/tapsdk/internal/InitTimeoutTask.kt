package com.minolin.tapsdk.internal

import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRError

object InitTimeoutTask : () -> Unit {
    override fun invoke() {
        // Reports the timeout error and remote log only when initTimerStopped is false; otherwise
        // this does nothing.
        if (!SdkController.initTimerStopped) {

            SdkController.defaultErrorCallback.onMinoLinDidError(
                TRError(-9999999, "internal initialization timeout")
            )

            RemoteLogger.logRemote(
                "MinoLin.startTimerTask",
                "initialization timed out. internal state: ${SdkController.stateHolder.state}",
            )
        }
    }
}
