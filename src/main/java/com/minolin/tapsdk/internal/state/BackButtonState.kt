package com.minolin.tapsdk.internal.state

/**
 * What the page tells the content screen: close it, ask before leaving, let back close it, or a
 * new height.
 */
sealed class BackButtonState

object ClosedState : BackButtonState()

object AbandonState : BackButtonState()

object BackButtonStates : BackButtonState()

data class DimensionsState(val height: Float) : BackButtonState()
