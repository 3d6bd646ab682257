package com.selnodex.ui.internal.script

/**
 * Singleton message with no state, used when the WebView renderer dies and the bridge functions
 * are set up again.
 */
internal object WebViewRendererDiedMessage : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: WebView renderer died — re-setting up bridge functions"
}
