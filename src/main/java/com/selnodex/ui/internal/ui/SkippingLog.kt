/*
 * Builds the skipping-case log message on demand; the IntRef elements are read at invoke time, so
 * later writes to them appear.
 */
package com.selnodex.ui.internal.ui

import androidx.core.graphics.Insets
import kotlin.jvm.internal.Ref

private class SkippingLog(
    val rootInsets: Insets?,
    val screenHeightPxFromConfig: Ref.IntRef,
    val maxHeightPxFromConstraints: Ref.IntRef
): (() -> String) {
    override fun invoke(): String {
        return "UI v4.0.1: skipping (rootInsets: $rootInsets; ${screenHeightPxFromConfig.element}; ${maxHeightPxFromConstraints.element})"
    }
}
