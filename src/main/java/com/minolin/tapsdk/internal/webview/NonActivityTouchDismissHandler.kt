/*
 * Receives the result of a health check and its reason; only the boolean is read.
 */
package com.minolin.tapsdk.internal.webview

import android.view.View

/**
 * Answer of the orchestrator health check made on a touch in the NonActivityDialog: when the page
 * can no longer answer, the dialog is closed.
 */
internal class NonActivityTouchDismissHandler(
    private val view: View,
    private val dialog: NonActivityDialog,
    private val orchestrator: Orchestrator
) : (Boolean, String) -> Unit {
    override fun invoke(orcaIsOk: Boolean, reason: String) {
        // View.post runs cancelDialog on the view's UI thread, whichever thread delivered the
        // result. A result of true leaves the dialog open.
        if (!orcaIsOk) view.post { dialog.cancelDialog() }
    }
}
