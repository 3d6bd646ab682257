/*
 * Draws a flow's navigation layers in Compose and connects the view model to the Android context,
 * back presses and screen lifecycle. Content registers a context-aware event listener on the view
 * model. It then derives nav entries, closing entries and visible navigators from the view model's
 * calculations, and draws each visible navigator as its own layer.
 */
package com.selnodex.ui.internal.ui

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.selnodex.ui.SelnodexUI
import com.selnodex.ui.internal.listeners.ContextAwareEventListener
import com.selnodex.ui.internal.store.Message

internal class FlowLayerContent(
    private val viewModel: FlowViewModel,
    private val dispatch: (Message) -> Unit,
    private val viewConfig: SelnodexUI.FlowConfiguration,
    private val userArgs: UserArgs,
) {

    @Composable
    fun Content() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        // Remembered per view model, so the listener and the context its lambda returns are
        // rebuilt only when the view model changes.
        val contextAwareListener = remember(viewModel) {
            ContextAwareEventListener(
                userArgs.eventListener,
                { context },
            )
        }
        // Runs on every recomposition, not only once.
        viewModel.setContextAwareListener(contextAwareListener)

        DisposableEffect(viewModel) {
            viewModel.disposableEffectHandler(context)
        }
        ForceAdjustResize()
        createActionHandler(viewModel, dispatch)

        val navigators = viewConfig.navigators
        // With no remember keys, each derived state is created once and recomputes only when the
        // state its calculation reads changes.
        val navEntries = remember { derivedStateOf(viewModel.navEntriesCalculation()) }
        val closingEntries = remember { derivedStateOf(viewModel.closingEntriesCalculation()) }
        val visibleNavigators =
            remember { derivedStateOf(navEntries.visibleNavigatorsCalculation(navigators, closingEntries)) }

        val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        // Keyed on both, so the handler is disposed and set up again if either changes; the
        // dispatcher is null when no owner is provided.
        DisposableEffect(backDispatcher, viewModel) {
            viewModel.backPressHandler(backDispatcher, viewConfig, navigators, dispatch)
        }

        // Each visible navigator keeps its own composition slot, keyed by its id
        visibleNavigators.value.forEach { navigator ->
            key(navigator.navId) {
                NavigatorLayer(navigator, dispatch, viewConfig.screens)
            }
        }

        OnScreenLifecycle(
            Unit,
            viewModel.onScreenStart(),
            viewModel.onScreenStop(),
        )
    }
}
