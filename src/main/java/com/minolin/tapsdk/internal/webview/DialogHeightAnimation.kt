/*
 * Sizes the dialog window to the height carried by a DimensionsState. animate converts that height
 * from dp to pixels through NonActivityDialog's dpToPixels, stores it as fixedHeight and pins the
 * window to the bottom-start corner. It then either runs a ValueAnimator or writes the height at
 * once. Each animator update goes through applyAnimatedHeight, which writes the value into the
 * same LayoutParams object and reassigns it to the window. The firstHeightChange flag on the
 * dialog carries over between calls.
 */
package com.minolin.tapsdk.internal.webview

import android.animation.ValueAnimator
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.DimensionsState

/**
 * Applies the height from a dimensions state to the dialog window, animating the change once.
 */
internal class DialogHeightAnimation(
    private val nonActivityDialog: NonActivityDialog,
    private val state: WebViewState,
    private val dialog: Dialog
) {
    fun animate() {
        // StateChangeHandler builds this class only for DimensionsState values, so the cast holds
        // on that path and throws for any other state.
        val dimensionsState = (state as DimensionsState)
        val height = with(nonActivityDialog) { dimensionsState.height.dpToPixels() }!!
        nonActivityDialog.fixedHeight = height

        val window = dialog.window
        val layoutParams = window?.attributes

        layoutParams?.gravity = Gravity.BOTTOM or Gravity.START
        window?.attributes = layoutParams

        // Only the first call while firstHeightChange is set animates, over 20 ms. The flag is
        // cleared, so every later call sets the height at once.
        if (nonActivityDialog.firstHeightChange) {
            nonActivityDialog.firstHeightChange = false
            // A null params object starts the animation from 0. For example, a window at 0 moving
            // to 300 px animates from 0 to 300.
            val currentHeight = layoutParams?.height ?: 0
            val animator = ValueAnimator.ofInt(currentHeight, height)

            animator.duration = 20
            animator.addUpdateListener { valueAnimator ->
                applyAnimatedHeight(layoutParams, window, valueAnimator)
            }

            if (layoutParams?.height == height) {
                layoutParams.windowAnimations = R.style.QuickQuestionsAnimation
            }
            animator.start()
        } else {
            layoutParams?.height = height
            window?.attributes = layoutParams
        }
    }

    companion object {
        private fun applyAnimatedHeight(
            layoutParams: WindowManager.LayoutParams?,
            window: Window?,
            valueAnimator: ValueAnimator
        ) {
            layoutParams?.height = valueAnimator.animatedValue as Int
            // Reassigning attributes pushes the changed params to the window, because changing the
            // object alone does not update it.
            window?.attributes = layoutParams
        }
    }
}
