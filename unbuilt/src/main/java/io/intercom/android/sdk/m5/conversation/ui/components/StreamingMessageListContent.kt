/*
 * Shows a conversation's message list in a LazyColumn inside a BoxWithConstraints, along with a
 * slot for a thinking indicator and a streaming reply, a spacer that holds the anchored exchange
 * near the top, and a jump-to-bottom button. The class receives all state and callbacks through
 * its constructor, and its invoke extension on BoxWithConstraintsScope is the composable entry
 * point. Child items write their measured heights into tailHeights, and tailOffset turns those
 * heights into the spacer's height. Whether the spacer is on screen then decides if the jump
 * button appears. Launched effects handle the first scroll, anchoring, following new rows, and
 * undoing the scroll added when the keyboard shows, which is tracked in anchorBias.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import android.content.Context
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.components.poweredByBadgeHeight
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.m5.conversation.states.CurrentlyTypingState
import io.intercom.android.sdk.m5.conversation.states.JumpToBottomButtonState
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.m5.conversation.states.ReplySuggestion
import io.intercom.android.sdk.m5.conversation.streaming.StreamingMessageState
import io.intercom.android.sdk.m5.conversation.ui.components.composer.composerHalfSize
import io.intercom.android.sdk.m5.conversation.utils.keyboardAsState
import io.intercom.android.sdk.models.InlineSource
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.models.ReplyOption
import io.intercom.android.sdk.models.Source
import io.intercom.android.sdk.ui.common.IntercomArrangement
import io.intercom.android.sdk.ui.component.JumpToBottom
import io.intercom.android.sdk.ui.theme.IntercomTheme
import io.intercom.android.sdk.utilities.generateTextColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * When anchorKey is set, anchorIndex must lie in 0..rows.size, because tailOffset takes
 * rows.subList from it. If streamingSlotIndex is negative, no slot items are emitted. If it is at
 * or past rows.size, they go after the last row. tailHeights is keyed by list item key, and that
 * includes the fixed keys "fin_thinking" and "streaming_message".
 */
@Suppress("LongParameterList")
internal class StreamingMessageListContent(
    private val rows: List<ContentRow>,
    private val lazyListState: LazyListState,
    private val anchorKey: String?,
    private val anchorRow: ContentRow.BubbleMessageRow?,
    private val anchorIndex: Int,
    private val hasAnchoredExchange: MutableState<Boolean>,
    private val isStreamingActive: State<Boolean>,
    private val showFinThinking: Boolean,
    private val isIntercomBadgeVisible: Boolean,
    private val addComposerPadding: Boolean,
    private val bottomPinnedRowChildIndex: Int?,
    private val streamingSlotIndex: Int,
    private val injectedTopGap: Float,
    private val botTypingState: CurrentlyTypingState,
    private val streamingStateFlow: StateFlow<StreamingMessageState>,
    private val navigateToTicketDetail: () -> Unit,
    private val onSuggestionClick: (ReplySuggestion) -> Unit,
    private val onReplyClicked: (ReplyOption) -> Unit,
    private val context: Context,
    private val onRetryMessageClicked: (Part) -> Unit,
    private val onSubmitAttribute: (AttributeData) -> Unit,
    private val onRetryMediaClicked: (PendingMessage.FailedMediaUploadData) -> Unit,
    private val onCreateTicket: (TicketType) -> Unit,
    private val onInlineSourcesClick: (List<InlineSource>, List<Source>) -> Unit,
    private val showReportAiAnswerButton: Boolean,
    private val onReportAiAnswer: () -> Unit,
    private val navigateToAnotherConversation: (String) -> Unit,
    private val isFooterNoticeActive: Boolean,
    private val jumpToBottomButtonState: JumpToBottomButtonState?,
    private val coroutineScope: CoroutineScope,
    private val onJumpToBottomButtonClicked: (Int) -> Unit,
    private val tailHeights: SnapshotStateMap<String, Int>,
) {
    @Suppress("MagicNumber")
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The viewport height in pixels, taken from the box constraints. It is the upper bound for
        // the anchor spacer.
        val maxHeightPx = with(LocalDensity.current) { maxHeight.toPx() }
        val density = LocalDensity.current
        // Passed as a negative scroll offset, so the anchor row stops 8dp below the top edge
        // instead of flush with it.
        val eightDpPx = density.roundToPx(8.dp)
        // This is saveable, so after recreation the list is not jumped to the end again.
        var hasInitiallyScrolled by rememberSaveable { mutableStateOf(false) }

        // The key is the emptiness of rows, so this runs again only when rows switch between empty
        // and non-empty. The flag limits the jump to the last row to one time.
        LaunchedEffect(rows.isNotEmpty()) {
            if (!hasInitiallyScrolled && rows.isNotEmpty()) {
                lazyListState.scrollToItem(rows.lastIndex)
                hasInitiallyScrolled = true
            }
        }

        // This runs each time anchorKey changes. If there is no anchor row, it does nothing and
        // leaves hasAnchoredExchange as it was. The flag is set only after the scroll finishes, so
        // tailOffset stays 0 until then.
        LaunchedEffect(anchorKey) {
            if (anchorRow != null) {
                lazyListState.scrollToItem(anchorIndex, -eightDpPx)
                hasAnchoredExchange.value = true
            }
        }

        // Tracks whether the list is scrolled to its end.
        var isAtScrollEnd by remember { mutableStateOf(true) }
        // snapshotFlow emits each time canScrollForward changes, so isAtScrollEnd becomes true
        // once nothing is left to scroll forward.
        LaunchedEffect(lazyListState) {
            snapshotFlow { !lazyListState.canScrollForward }
                .collect { isAtScrollEnd = it }
        }

        LaunchedEffect(rows) {
            // The list follows new rows only when the user is already at the end, nothing is
            // streaming, and no anchor row falls inside the current rows. coerceAtLeast keeps the
            // index at 0 when rows is empty.
            if (hasInitiallyScrolled && isAtScrollEnd && !isStreamingActive.value && anchorIndex >= rows.size) {
                lazyListState.animateScrollToItem(rows.lastIndex.coerceAtLeast(0))
            }
        }

        // Viewport space left below the anchored exchange; sizes the anchor spacer.
        val tailOffset = remember(
            isStreamingActive.value,
            anchorKey,
            rows,
            hasAnchoredExchange.value,
            showFinThinking,
            maxHeightPx,
        ) {
            // Reads from tailHeights inside derivedStateOf are tracked, so the offset is
            // recomputed as children report heights. Example: with maxHeightPx 2000, tail rows of
            // 600 and a streaming item of 400, the offset is 1000. A tail taller than 2000 gives
            // 0.
            derivedStateOf {
                if (anchorKey == null || !hasAnchoredExchange.value) {
                    0f
                } else {
                    // The tail is the anchor row and every row after it. Their keys choose which
                    // reported heights to add up.
                    val tailKeys = rows.subList(anchorIndex, rows.size).mapTo(HashSet()) { it.key }
                    // These strings must match the item keys of the slot items emitted below, or
                    // their heights are left out.
                    if (isStreamingActive.value) tailKeys.add("streaming_message")
                    if (showFinThinking) tailKeys.add("fin_thinking")
                    val tailRowsHeight =
                        tailHeights
                            .filterKeys { it in tailKeys }
                            .values
                            .sum()
                    (maxHeightPx - tailRowsHeight).coerceAtLeast(0f)
                }
            }
        }
        // This turns false once the tail fills the viewport, and that enables the keyboard pin
        // below.
        val anchorVisible = hasAnchoredExchange.value && anchorKey != null && tailOffset.value > 0f

        // --- Keyboard pin ---
        val keyboardState by keyboardAsState()
        // The running total of pixels scrolled for the keyboard pin, kept so it can be scrolled
        // back later.
        var anchorBias by remember { mutableFloatStateOf(0f) }
        val bottomPadPx =
            if (isIntercomBadgeVisible) {
                with(density) { poweredByBadgeHeight.toPx() }
            } else {
                0f
            }

        // scrollBy returns the distance it actually consumed, so anchorBias moves toward
        // bottomPadPx by that much. Example: with a 20px badge and a bias of 0, a full scroll
        // makes the bias 20, and later runs scroll 0. If the end of the list consumes only 5px,
        // the bias becomes 5.
        LaunchedEffect(keyboardState.isVisible, keyboardState.isAnimating, anchorVisible) {
            if (!anchorVisible && keyboardState.isVisible && !keyboardState.isAnimating) {
                anchorBias += lazyListState.scrollBy(bottomPadPx - anchorBias)
            }
        }

        LaunchedEffect(keyboardState.isDismissed) {
            // The added scroll is reversed only when the list is not at its end. In every case
            // here the bias is reset to 0.
            if (keyboardState.isDismissed && !anchorVisible && anchorBias != 0f) {
                if (!isAtScrollEnd) {
                    lazyListState.scrollBy(-anchorBias)
                }
                anchorBias = 0f
            }
        }

        // An empty list gives null, which matches none of the types, so the result is false.
        val lastRowIsBottomPinned = rows.lastOrNull().let {
            it is ContentRow.FooterNoticeRow ||
                it is ContentRow.ComposerSuggestionRow ||
                it is ContentRow.QuickRepliesRow
        }

        // Content list
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = lazyListState,
            contentPadding = PaddingValues(bottom = 16.dp + if (addComposerPadding) composerHalfSize else 0.dp),
            reverseLayout = false,
            verticalArrangement = if (lastRowIsBottomPinned) {
                // If no child index is given, the list falls back to top arrangement.
                bottomPinnedRowChildIndex?.let { IntercomArrangement.itemAtBottom(it) } ?: Arrangement.Top
            } else {
                Arrangement.Top
            },
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                for (listIndex in rows.indices) {
                    val row = rows[listIndex]
                    // The thinking and streaming items go just before the row at
                    // streamingSlotIndex. This check and the one after the loop cannot both match,
                    // so each fixed key is emitted at most once.
                    if (listIndex == streamingSlotIndex) {
                        if (showFinThinking) {
                            item(key = "fin_thinking") {
                                FinThinkingItem(
                                    injectedTopGap = injectedTopGap,
                                    botTypingState = botTypingState,
                                    tailHeights = tailHeights,
                                )
                            }
                        }
                        if (isStreamingActive.value) {
                            item(key = "streaming_message") {
                                StreamingMessageItem(
                                    injectedTopGap = injectedTopGap,
                                    streamingStateFlow = streamingStateFlow,
                                    tailHeights = tailHeights,
                                )
                            }
                        }
                    }
                    // Each row.key must be unique and must not equal any of the fixed slot or
                    // spacer keys.
                    item(
                        key = row.key,
                    ) {
                        // Rows also receive tailHeights so they can report their heights for the
                        // tailOffset sum.
                        ConversationContentRow(
                            row = row,
                            index = listIndex,
                            rows = rows,
                            anchorIndex = anchorIndex,
                            navigateToTicketDetail = navigateToTicketDetail,
                            onSuggestionClick = onSuggestionClick,
                            onReplyClicked = onReplyClicked,
                            context = context,
                            onRetryMessageClicked = onRetryMessageClicked,
                            onSubmitAttribute = onSubmitAttribute,
                            onRetryMediaClicked = onRetryMediaClicked,
                            onCreateTicket = onCreateTicket,
                            onInlineSourcesClick = onInlineSourcesClick,
                            showReportAiAnswerButton = showReportAiAnswerButton,
                            onReportAiAnswer = onReportAiAnswer,
                            navigateToAnotherConversation = navigateToAnotherConversation,
                            tailHeights = tailHeights,
                        )
                    }
                }
                // Streaming slot placed after the last row.
                if (streamingSlotIndex >= rows.size) {
                    if (showFinThinking) {
                        item(key = "fin_thinking") {
                            FinThinkingItem(
                                injectedTopGap = injectedTopGap,
                                botTypingState = botTypingState,
                                tailHeights = tailHeights,
                            )
                        }
                    }
                    if (isStreamingActive.value) {
                        item(key = "streaming_message") {
                            StreamingMessageItem(
                                injectedTopGap = injectedTopGap,
                                streamingStateFlow = streamingStateFlow,
                                tailHeights = tailHeights,
                            )
                        }
                    }
                }

                // Fills the remaining viewport below the anchored exchange.
                item(key = "anchor_spacer") {
                    // Its height is tailOffset converted to dp. It has zero height when there is
                    // no anchored exchange or the tail fills the viewport.
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(with(density) { tailOffset.value.toDp() }),
                    )
                }
            },
        )

        // Shown while the list can scroll further and the anchor spacer is off screen.
        val isAnchorSpacerHidden =
            remember(isFooterNoticeActive) {
                // layoutInfo is read inside derivedStateOf, so this is checked again after each
                // layout pass. The button stays hidden while a footer notice is active.
                derivedStateOf {
                    !isFooterNoticeActive &&
                        lazyListState.canScrollForward &&
                        lazyListState.layoutInfo.visibleItemsInfo.none { it.key == "anchor_spacer" }
                }
            }

        if (isAnchorSpacerHidden.value) {
            val bottomPadding = if (addComposerPadding) composerHalfSize else 0.dp
            JumpToBottom(
                modifier =
                    Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = bottomPadding)
                        .align(Alignment.BottomCenter),
                unreadCount =
                    jumpToBottomButtonState?.unreadMessages?.takeIf { it > 0 }?.toString(),
                badgeColor = IntercomTheme.colors.badge,
                badgeTextColor = IntercomTheme.colors.badge.generateTextColor(),
            ) {
                // The click handler is not a coroutine, so the animated scroll is launched in the
                // supplied scope.
                coroutineScope.launch {
                    // Slot items are counted only when the slot exists. Example: 10 rows with both
                    // thinking and streaming shown give index 11, which is the last item before
                    // the spacer at 12. Empty rows with no slot give -1, which is clamped to 0.
                    val slotItemCount =
                        if (streamingSlotIndex >= 0) {
                            (if (showFinThinking) 1 else 0) + (if (isStreamingActive.value) 1 else 0)
                        } else {
                            0
                        }
                    val lastContentIndex = (rows.size + slotItemCount - 1).coerceAtLeast(0)
                    // The unread count goes to the callback before scrolling starts. It is 0 when
                    // there is no button state.
                    onJumpToBottomButtonClicked(jumpToBottomButtonState?.unreadMessages ?: 0)
                    lazyListState.animateScrollToItem(lastContentIndex)
                }
            }
        }
    }
}
