/*
 * Lazy message supplier that formats the failed review launch only when invoked.
 */
package com.selnodex.ui.listeners

internal class AppReviewLaunchErrorMessage(
    private val e: Throwable,
) : () -> String {
    override fun invoke(): String = "UI v4.0.1: couldn't launch app review: (${e.localizedMessage})"
}
