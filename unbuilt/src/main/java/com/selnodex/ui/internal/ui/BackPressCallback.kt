/*
 * Handles system back presses for a flow in three tiers. While the view model is notifying close,
 * the press is passed through. Otherwise, the configured back actions of the top navigator are
 * dispatched as messages. Failing that, a context-aware listener decides. Passing a press on works
 * by disabling this callback around onBackPressed, so the dispatcher skips it.
 */
package com.selnodex.ui.internal.ui

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import com.selnodex.ui.SelnodexUI
import com.selnodex.ui.internal.store.Message

public class BackPressCallback(
    private val viewModel: FlowViewModel,
    private val backDispatcher: OnBackPressedDispatcher?,
    private val viewConfig: SelnodexUI.FlowConfiguration,
    private val navigatorConfigs: Map<String, SelnodexUI.FlowConfiguration.NavigatorConfig>,
    private val dispatch: (Message) -> Unit,
) : OnBackPressedCallback(true) {
    public override fun handleOnBackPressed() {
        if (viewModel.isNotifyingClose) {
            // Disabled briefly so the dispatcher hands the press on to the next callback.
            isEnabled = false
            backDispatcher?.onBackPressed()
            isEnabled = true
            return
        }
        // This picks the entry with the largest config order. Entries whose navigator has no
        // config are dropped, and on a tie maxByOrNull keeps the first entry found.
        val topEntry = viewModel.state?.navigation?.entries
            ?.mapNotNull { (navId, entry) -> navigatorConfigs[navId]?.let { Triple(navId, it, entry) } }
            ?.maxByOrNull { (_, cfg, _) -> cfg.order }
        if (topEntry != null) {
            val (navId, navConfig, entry) = topEntry
            // A screen's onSystemBack overrides its navigator's. An empty list still counts as
            // handled.
            val backActions = viewConfig.screens.screens[entry.screenType]?.onSystemBack
                ?: navConfig.onSystemBack
            if (backActions != null) {
                isEnabled = false
                for (action in backActions) {
                    dispatch(backActionToMessage(action, navId))
                }
                isEnabled = true
                return
            }
        }
        // With no listener, the press is consumed and nothing happens.
        val listener = viewModel.contextAwareListener
        if (listener != null) {
            val consumed = listener.onBackPressed(listener.context)
            if (!consumed) {
                isEnabled = false
                backDispatcher?.onBackPressed()
                isEnabled = true
            }
        }
    }
}
