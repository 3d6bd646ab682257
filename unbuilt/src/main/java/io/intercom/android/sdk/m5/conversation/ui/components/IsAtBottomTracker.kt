package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Keeps [isAtBottom] updated with whether the viewport is at the bottom of the conversation.
 * "At bottom" means the list can't scroll forward and the last visible item is the
 * anchor spacer.
 */
internal suspend fun trackIsAtBottom(lazyListState: LazyListState, isAtBottom: MutableState<Boolean>) {
    // Suspends until cancelled; snapshotFlow emits only when the computed value changes.
    snapshotFlow {
        // Both checks are required: the list must be unable to scroll further, and the anchor
        // spacer must be the last visible item.
        !lazyListState.canScrollForward &&
                lazyListState.layoutInfo.visibleItemsInfo.lastOrNull()?.key == "anchor_spacer"
    }.collectLatest { atBottom -> isAtBottom.value = atBottom }
}
