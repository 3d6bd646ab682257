/*
 * Builds the non-skipping log message on demand from inset top and bottom under the given density
 * and both IntRef heights, all read at invoke time.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.ui.unit.Density
import com.selnodex.ui.internal.utils.InsetWrapper
import kotlin.jvm.internal.Ref

private class NonSkippingLog(
    val insets: InsetWrapper,
    val density: Density,
    val screenHeightPxFromConfig: Ref.IntRef,
    val maxHeightPxFromConstraints: Ref.IntRef
): (() -> String) {
    override fun invoke(): String {
        return "UI v4.0.1: non-skipping (${insets.getTop(density)}; ${insets.getBottom(density)}; ${screenHeightPxFromConfig.element}; ${maxHeightPxFromConstraints.element})"
    }
}
