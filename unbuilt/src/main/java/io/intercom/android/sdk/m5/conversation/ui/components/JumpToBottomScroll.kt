/*
 * Handles a press of the jump-to-bottom button. It finds the first row whose key starts with
 * "new_messages_row" and maps its row position through rowChildIndex to a list item index. It then
 * scrolls either to that divider or to the end of the list. Once the scroll finishes, it passes
 * the last visible item index to the callback.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.m5.conversation.states.JumpToBottomButtonState

/**
 * Scrolls to the first "New messages" row when it lies at or after the button's last seen
 * item, otherwise to the bottom, then reports the last visible item index.
 */
internal suspend fun jumpToBottomScroll(
    rows: List<ContentRow>,
    jumpToBottomButtonState: JumpToBottomButtonState?,
    density: Density,
    lazyListState: LazyListState,
    onJumpToBottomButtonClicked: (lastVisibleIndex: Int) -> Unit,
    showFinThinking: Boolean,
    streamingSlotIndex: Int,
    isStreamingActive: State<Boolean>,
) {
    val newMessagesIndex = rows.indexOfFirst { it.key.startsWith("new_messages_row") }
    val newMessagesItemIndex =
        if (newMessagesIndex >= 0) rowChildIndex(showFinThinking, streamingSlotIndex, isStreamingActive, newMessagesIndex) else null

    // The divider is the target only when it sits at or past lastSeenItemIndex. For example, with
    // the divider at item 12, a last seen index of 10 scrolls to 12, while a last seen index of 15
    // falls through to the bottom.
    if (jumpToBottomButtonState != null &&
        newMessagesItemIndex != null &&
        newMessagesItemIndex >= jumpToBottomButtonState.lastSeenItemIndex
    ) {
        val scrollOffsetToReadFromTopMessage = density.roundToPx(JumpToBottomNewMessagesTopOffset)
        lazyListState.animateScrollToItem(newMessagesItemIndex, -scrollOffsetToReadFromTopMessage)
    } else {
        // Int.MAX_VALUE asks for the end of the list without working out the last index.
        lazyListState.animateScrollToItem(Int.MAX_VALUE, 0)
    }

    // This runs after the suspending scroll returns, so it reads the settled layout; an empty
    // viewport reports 0.
    onJumpToBottomButtonClicked(lazyListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0)
}
