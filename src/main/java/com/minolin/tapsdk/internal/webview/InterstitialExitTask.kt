/*
 * Lets the interstitial overlay be closed from outside through the same path a destroyed host
 * activity takes. An overlay with no current activity is left as it is.
 */
package com.minolin.tapsdk.internal.webview

/**
 * Ends the interstitial overlay as if its host had been destroyed: hands the dialog's current
 * activity, if there is one, back to the dialog's onActivityDestroyed.
 */
internal class InterstitialExitTask(private val overlay: NonActivityDialog) {
    fun exit() {
        // Does nothing without an activity; otherwise it passes the activity to
        // onActivityDestroyed.
        overlay.getActivity()?.let {
            overlay.onActivityDestroyed(it)
        }
    }
}
