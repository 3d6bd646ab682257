/*
 * Compose disposable-effect body that gives the view model a provider for this Context, then
 * returns a disposable bound to that view model.
 */
package com.selnodex.ui.internal.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ActivityProviderEffect(
    private val viewModel: FlowViewModel,
    private val context: Context,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        viewModel.setActivityProvider(ActivityContextProvider(context))
        // Compose disposes this result when the effect leaves composition or restarts.
        return ActivityProviderDisposable(viewModel)
    }
}
