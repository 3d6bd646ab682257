package com.minolin.tapsdk.internal.webview

/**
 * Hands the dialog's current activity, if there is one, back to the dialog.
 */
internal class ActivityAttachTask(private val controller: NonActivityDialog) {
    fun attach() {
        // Does nothing without an activity; otherwise it passes the activity to
        // onActivityDestroyed.
        controller.getActivity()?.let {
            controller.onActivityDestroyed(it)
        }
    }
}
