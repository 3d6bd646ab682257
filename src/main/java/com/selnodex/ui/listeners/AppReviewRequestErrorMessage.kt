/*
 * Function object that turns a failed app review request into text when called.
 */
package com.selnodex.ui.listeners

internal class AppReviewRequestErrorMessage(
    private val e: Throwable,
) : () -> String {
    override fun invoke(): String = "UI v4.0.1: couldn't request app review: (${e.localizedMessage})"
}
