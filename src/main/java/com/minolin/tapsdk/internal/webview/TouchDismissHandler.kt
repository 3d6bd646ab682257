/*
 * Receives the result of a health check and its reason; only the boolean is read.
 */
package com.minolin.tapsdk.internal.webview

import android.view.View

/**
 * Answer of the orchestrator health check made on a touch in the TRDialogActivity: when the page
 * can no longer answer, the dialog is closed.
 */
internal class TouchDismissHandler(
    private val view: View,
    private val activity: TRDialogActivity,
    private val orchestrator: Orchestrator
) : (Boolean, String) -> Unit {
    override fun invoke(orcaIsOk: Boolean, reason: String) {
        // View.post runs dismissDialog on the view's UI thread. A result of true leaves the dialog
        // open.
        if (!orcaIsOk) view.post { activity.dismissDialog() }
    }
}
