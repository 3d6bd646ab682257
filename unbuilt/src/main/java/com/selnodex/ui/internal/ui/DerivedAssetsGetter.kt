/*
 * Wraps the asset-map State as a function that reads its current value, possibly null, on each
 * call.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.State
import com.selnodex.ui.SelnodexUI

private class DerivedAssetsGetter(
    val derivedAssets: State<Map<String, SelnodexUI.FlowConfiguration.Asset>?>
): (() -> Map<String, SelnodexUI.FlowConfiguration.Asset>?) {
    override fun invoke() = derivedAssets.value
}
