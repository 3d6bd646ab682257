/*
 * Supplies the view model's current closing navigators by id. It returns an empty map when the
 * state or its navigation is null.
 */
package com.selnodex.ui.internal.ui

import com.selnodex.ui.internal.store.ClosingNavigator

internal class ClosingEntriesSource(
    private val viewModel: FlowViewModel,
) : () -> Map<String, ClosingNavigator> {
    override fun invoke(): Map<String, ClosingNavigator> =
        viewModel.state?.navigation?.closingEntries ?: emptyMap()
}
