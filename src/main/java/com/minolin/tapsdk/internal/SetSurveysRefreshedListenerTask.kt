/*
 * Installs the surveys-refreshed listener on the web-view bridge, or clears it with null. A
 * missing manager or bridge makes this do nothing.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRSurveysRefreshedListener

internal class SetSurveysRefreshedListenerTask(
    private val surveysRefreshedListener: TRSurveysRefreshedListener?,
) {
    fun run() {
        SdkController.webViewManager?.jsBridge?.surveysRefreshedListener = surveysRefreshedListener
    }
}
