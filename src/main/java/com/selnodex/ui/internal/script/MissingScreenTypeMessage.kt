package com.selnodex.ui.internal.script

/**
 * Singleton message with no state, used when openScreen is ignored because its type is missing or
 * invalid.
 */
internal object MissingScreenTypeMessage : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: openScreen ignored: missing or invalid 'type'"
}
