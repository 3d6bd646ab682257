/*
 * Passes the stored TRError to SdkController's error callback. Any throwable the callback raises
 * is caught and sent to RemoteLogger with the error code and the SDK state, so it never
 * propagates.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRError

internal class ErrorCallbackNotifier(private val error: TRError) {
    fun run() {
        try {
            SdkController.errorCallback.onMinoLinDidError(error)
        } catch (e: Throwable) {
            RemoteLogger.logRemote(
                "MinoLin.onMinoLinDidError",
                "userErrorCallback failed. error: ${error.code} internal state: ${SdkController.stateHolder.state}",
                e
            )
        }
    }
}
