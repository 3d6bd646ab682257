/*
 * Builds the non-skipping log message; the insets show only for InsetWrapper.Custom, otherwise the
 * message prints null.
 */
package com.selnodex.ui.internal.ui

import com.selnodex.ui.internal.utils.InsetWrapper

private class NonSkippingCustomInsetsLog(
    val insets: InsetWrapper
): (() -> String) {
    override fun invoke(): String {
        return "UI v4.0.1: non-skipping (custom insets: ${(insets as? InsetWrapper.Custom)?.insets}"
    }
}
