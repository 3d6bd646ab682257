/*
 * Builds an error message naming the URL that failed to open.
 */
package com.selnodex.ui.listeners

import com.selnodex.ui.SelnodexUI

internal class OpenUrlErrorMessage(
    private val action: SelnodexUI.Action,
    private val e: Throwable,
) : () -> String {
    /**
     * The action must be OpenUrl, or the cast throws here.
     */
    override fun invoke(): String = "UI v4.0.1 error: couldn't process this url (${(action as SelnodexUI.Action.OpenUrl).url}): (${e.localizedMessage})"
}
