/*
 * Tells the given listener that surveys were refreshed for a placement, catching any throwable and
 * logging it remotely with the placement ID in the message.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.utils.RemoteLogger

class NotifySurveysRefreshed(private val listener: TRSurveysRefreshedListener, private val placementId: String) {
    operator fun invoke(){
        try {
            listener.onSurveysRefreshedForPlacement(placementId)
        } catch (throwable: Throwable) {
            RemoteLogger.logRemote("TRJSInterface.onSurveysRefreshedForPlacement", "callback failed ($placementId): ", throwable = throwable)
        }
    }
}
