package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.intercom.android.sdk.m5.conversation.states.ContentRow

/**
 * On a new pending outgoing message, marks the exchange as anchored, clears the measured
 * tail heights, and scrolls the anchored row to the top of the viewport.
 */
internal suspend fun anchorScroll(
    anchorRow: ContentRow.BubbleMessageRow?,
    anchorIndex: Int,
    tailHeights: SnapshotStateMap<String, Int>,
    lazyListState: LazyListState,
    topInsetPx: Int,
    hasAnchoredExchange: MutableState<Boolean>
) {
    // Only a pending row with a non-negative index anchors; otherwise the flag, heights and scroll
    // position stay as they were.
    if (anchorRow == null || !anchorRow.isPending || anchorIndex < 0) return

    hasAnchoredExchange.value = true

    // Cleared before scrolling, so heights measured for the earlier exchange do not carry over.
    tailHeights.clear()

    // Place the anchored row just below the top inset
    lazyListState.animateScrollToItem(anchorIndex, -topInsetPx)
}
