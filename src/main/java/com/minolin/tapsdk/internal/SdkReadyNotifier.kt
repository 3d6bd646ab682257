/*
 * Calls SdkController's ready callback. Any throwable it raises goes to RemoteLogger with the
 * current SDK state instead of propagating.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.internal.utils.RemoteLogger

internal class SdkReadyNotifier {
    fun run() {
        try {
            SdkController.sdkReadyCallback.onMinoLinSdkReady()
        } catch (e: Throwable) {
            RemoteLogger.logRemote(
                "MinoLin.onMinoLinSdkReady",
                "userSdkReadyCallback failed. internal state: ${SdkController.stateHolder.state}",
                e
            )
        }
    }
}
