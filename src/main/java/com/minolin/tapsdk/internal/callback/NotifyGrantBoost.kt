/*
 * Delivers a grant boost response to the grant boost listener on the SDK's web view manager; if
 * either is null nothing happens, and exceptions are logged remotely instead of thrown.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRGrantBoostResponse

class NotifyGrantBoost(private val response: TRGrantBoostResponse) {
    operator fun invoke(){
        try {
            SdkController.webViewManager?.grantBoostListener?.onGrantBoostResponse(response)
        } catch (throwable: Throwable) {
            RemoteLogger.logRemote("TRJSInterface.onGrantBoostResponse", "publisher implementation failed: ", throwable = throwable)
        }
    }
}
