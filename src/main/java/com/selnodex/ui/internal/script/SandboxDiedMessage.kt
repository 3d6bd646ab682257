package com.selnodex.ui.internal.script

/**
 * Singleton message with no state, used when the sandbox dies and the bridge functions are set up
 * again.
 */
internal object SandboxDiedMessage : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: Sandbox died — re-setting up bridge functions"
}
