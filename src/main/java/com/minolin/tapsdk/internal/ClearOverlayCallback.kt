/*
 * A no-argument function object that drops SdkController's overlay dialog reference each time it
 * is invoked.
 */
package com.minolin.tapsdk.internal

object ClearOverlayCallback : () -> Unit {
    /**
     * Only the overlay reference is cleared; no other controller state is reset here.
     */
    override fun invoke() {
        SdkController.overlayDialog = null
    }
}
