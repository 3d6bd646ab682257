package com.selnodex.ui.internal.script

/**
 * Singleton message with no state, used when openScreen is ignored because its transitionId is
 * missing or invalid.
 */
internal object MissingTransitionIdMessage : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: openScreen ignored: missing or invalid 'transitionId'"
}
