/*
 * When the effect is disposed, nulls the view model's activityProvider and contextAwareListener
 * references.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.DisposableEffectResult

private class FlowViewModelDisposable(
    val viewModel: FlowViewModel,
): DisposableEffectResult {
    override fun dispose() {
        viewModel.activityProvider = null
        viewModel.contextAwareListener = null
    }
}
