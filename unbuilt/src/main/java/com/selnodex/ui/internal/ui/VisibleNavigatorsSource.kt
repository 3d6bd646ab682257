/*
 * Merges live and closing navigators into one display list ordered by config order. Both maps are
 * read through their State values on each call, and ids with no navigator config are dropped.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.State
import com.selnodex.ui.SelnodexUI
import com.selnodex.ui.internal.store.ClosingNavigator

internal class VisibleNavigatorsSource(
    private val navEntriesState: State<Map<String, NavigationEntry>>,
    private val navigatorConfigs: Map<String, SelnodexUI.FlowConfiguration.NavigatorConfig>,
    private val closingEntriesState: State<Map<String, ClosingNavigator>>,
) : () -> List<VisibleNavigator> {
    override fun invoke(): List<VisibleNavigator> {
        val primary: List<VisibleNavigator> = navEntriesState.value.mapNotNull { (id, entry) ->
            val cfg = navigatorConfigs[id] ?: return@mapNotNull null
            VisibleNavigator(navId = id, config = cfg, entry = entry, isClosing = false, appearanceKey = null)
        }
        val closing: List<VisibleNavigator> = closingEntriesState.value.mapNotNull { (id, nav) ->
            val cfg = navigatorConfigs[id] ?: return@mapNotNull null
            VisibleNavigator(
                navId = id,
                config = cfg,
                entry = nav.entry,
                appearanceKey = nav.appearanceKey,
                isClosing = true,
            )
        }
        // distinctBy keeps the first occurrence, so an id present in both maps appears once as
        // live. For example, "a" in both yields one item with isClosing false. The stable sort
        // keeps live items ahead of closing ones with equal order.
        return (primary + closing).distinctBy { it.navId }.sortedWith(VisibleNavigatorOrderComparator())
    }
}
