/*
 * Sealed, so the subclasses are fixed; only DimensionsState carries data, the height, and the
 * other states are singletons.
 */
package com.minolin.tapsdk.internal.state

/**
 * What the page tells the content screen: close it, ask before leaving, let back close it, or a
 * new height.
 */
sealed class WebViewState

object ClosedState : WebViewState()

object AbandonState : WebViewState()

object CloseButtonState : WebViewState()

data class DimensionsState(val height: Float) : WebViewState()
