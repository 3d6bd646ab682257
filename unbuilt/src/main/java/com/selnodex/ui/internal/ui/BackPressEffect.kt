/*
 * Compose disposable-effect body that builds a BackPressCallback from these fields and registers
 * it with the dispatcher. It returns a disposable that removes the callback when the effect is
 * disposed.
 */
package com.selnodex.ui.internal.ui

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.selnodex.ui.SelnodexUI
import com.selnodex.ui.internal.store.Message

internal class BackPressEffect(
    private val backDispatcher: OnBackPressedDispatcher?,
    private val viewModel: FlowViewModel,
    private val viewConfig: SelnodexUI.FlowConfiguration,
    private val navigatorConfigs: Map<String, SelnodexUI.FlowConfiguration.NavigatorConfig>,
    private val dispatch: (Message) -> Unit,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val callback = BackPressCallback(viewModel, backDispatcher, viewConfig, navigatorConfigs, dispatch)
        // With a null dispatcher nothing is registered, though the callback is still created and
        // later removed.
        backDispatcher?.addCallback(callback)
        return CallbackDisposable(callback)
    }
}
