/*
 * Reads the view model's navigation entries by navigator id, falling back to an empty map when
 * state or navigation is null.
 */
package com.selnodex.ui.internal.ui

internal class NavEntriesSource(
    private val viewModel: FlowViewModel,
) : () -> Map<String, NavigationEntry> {
    override fun invoke(): Map<String, NavigationEntry> =
        viewModel.state?.navigation?.entries ?: emptyMap()
}
