/*
 * A React Native container that, while blocked, keeps its descendants from taking focus and clears
 * any focus already inside, while letting touches pass through to its children. A shared counter
 * of blocked instances is kept in step by setBlocked and by attach and detach, and isAnyBlocked
 * reports whether that counter is above zero.
 */
package com.renbenix.native_modules.focusable

import android.content.Context
import android.view.ViewGroup
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.views.view.ReactViewGroup

class RNFocusBlockView(context: Context) : ReactViewGroup(context) {

    companion object {
        var activeBlocks = 0
            private set

        val isAnyBlocked: Boolean
            get() = activeBlocks > 0
    }

    /**
     * Whether this instance is already counted in activeBlocks, so repeated setBlocked(true) calls
     * add only one.
     */
    private var isBlockedNow = false

    init {
        pointerEvents = PointerEvents.BOX_NONE
    }

    fun setBlocked(blocked: Boolean) {
        if (blocked != isBlockedNow) {
            isBlockedNow = blocked
            if (blocked) {
                activeBlocks++
            } else {
                activeBlocks--
            }
        }

        descendantFocusability = if (blocked) {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }

        if (blocked) {
            findFocus()?.clearFocus()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 已設為阻擋子孫焦點但尚未計入時，補計數
        if (!isBlockedNow && descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
            isBlockedNow = true
            activeBlocks++
        }
    }

    override fun onDetachedFromWindow() {
        if (isBlockedNow) {
            isBlockedNow = false
            activeBlocks--
        }
        super.onDetachedFromWindow()
    }
}
