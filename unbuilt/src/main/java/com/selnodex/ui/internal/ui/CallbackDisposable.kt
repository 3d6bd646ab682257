/*
 * Detaches the back-press callback from its dispatcher when Compose disposes the owning effect.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.DisposableEffectResult

internal class CallbackDisposable(
    private val callback: BackPressCallback,
) : DisposableEffectResult {
    override fun dispose() {
        callback.remove()
    }
}
