/*
 * Shows a conversation's message list in Compose and places extra slots for a live Fin stream and
 * an anchor spacer around the footer. It filters the incoming rows, then derives several values
 * from them: the footer position, the bot typing state, the latest user bubble, whether the spacer
 * shows, and where the streaming slot goes. These are handed to LazyMessageListInternal, which
 * renders each row through ContentRowItem. A row's onRowFinished callback sets
 * hasStreamingFinished, and that flag later decides whether the anchor spacer appears. Over the
 * list it draws either a plain new-messages indicator that scrolls the list itself, or a
 * jump-to-bottom button whose scrolling is left to the caller.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.m5.conversation.states.JumpToBottomButtonState
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.m5.conversation.states.ReplySuggestion
import io.intercom.android.sdk.m5.conversation.streaming.StreamingMessageState
import io.intercom.android.sdk.models.InlineSource
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.models.ReplyOption
import io.intercom.android.sdk.models.Source
import io.intercom.android.sdk.ui.IntercomPreviews
import io.intercom.android.sdk.ui.theme.IntercomTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val StreamingItemKey = "streaming_message"
private const val ThinkingIndicatorKey = "fin_thinking"
private const val AnchorSpacerKey = "anchor_spacer"

internal val JumpToBottomNewMessagesTopOffset = 180.dp

/**
 * True only for a part from the admin or alt-participant side whose participant reports isBot; a
 * null participant gives false.
 */
private fun ContentRow.BubbleMessageRow.PartWrapper.isFromBot(): Boolean =
    isAdminOrAltParticipant && part.participant?.isBot() == true

@Composable
internal fun StreamingMessageList(
    contentRows: List<ContentRow>,
    streamingStateFlow: StateFlow<StreamingMessageState?>,
    isStreamingActiveFlow: StateFlow<Boolean>,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    onReplySuggestionClick: (ReplySuggestion) -> Unit = {},
    onReplyOptionClick: (ReplyOption) -> Unit = {},
    onPartClick: (Part) -> Unit = {},
    onFailedMediaUploadClick: (PendingMessage.FailedMediaUploadData) -> Unit = {},
    onAttributeClick: (AttributeData) -> Unit = {},
    onAnchorClick: () -> Unit = {},
    onTicketClick: (TicketType) -> Unit = {},
    shouldShowNewMessagesButton: Boolean = false,
    onLinkClick: (String) -> Unit = {},
    isFinAnswerAnchored: Boolean = false,
    jumpToBottomButtonState: JumpToBottomButtonState? = null,
    onJumpToBottomClick: (bottomOffset: Int) -> Unit = {},
    isAtBottom: Boolean = false,
    onSourcesClick: ((inlineLinks: List<InlineSource>, sources: List<Source>) -> Unit)? = null,
    showAnchor: Boolean = true,
    onRetryClick: () -> Unit = {},
) {
    // Passed to every ContentRowItem.
    val context = LocalContext.current
    // Used only by the plain new-messages indicator to run scrollToBottom.
    val coroutineScope = rememberCoroutineScope()

    // Collected as Compose state, so each change re-filters the rows and changes the slot counts
    // used below.
    val isStreamingActive by isStreamingActiveFlow.collectAsState()

    // Drop FinStreamingRows, and typing rows while streaming or when the bot is the one typing
    val contentRowsMinusStreaming = remember(contentRows, isStreamingActive) {
        // Bot typing rows never survive this filter; their state is read separately into
        // agentTypingState and drawn by the list itself.
        contentRows.filter { row ->
            when (row) {
                is ContentRow.FinStreamingRow -> false
                is ContentRow.TypingIndicatorRow ->
                    !isStreamingActive && !row.currentlyTypingState.avatarWrapper.isBot()
                else -> true
            }
        }
    }

    // Falls back to the row count when there is no footer, so later code can treat "before the
    // footer" as "everything": [a, b, footer] gives 2, and [a, b] also gives 2.
    val footerRowIndex = remember(contentRowsMinusStreaming) {
        contentRowsMinusStreaming.indexOfFirst { it is ContentRow.FooterNoticeRow }.takeIf { it >= 0 }
            ?: contentRowsMinusStreaming.size
    }

    // Reads the unfiltered rows, so the bot's typing state is kept even though its row was dropped
    // above.
    val agentTypingState = remember(contentRows) {
        contentRows.filterIsInstance<ContentRow.TypingIndicatorRow>()
            .firstOrNull { it.currentlyTypingState.avatarWrapper.isBot() }
            ?.currentlyTypingState
    }

    // Index of the latest message sent by the user.
    val latestBubbleRowIndex = remember(contentRowsMinusStreaming) {
        // Gives -1 when the user has sent nothing.
        contentRowsMinusStreaming.indexOfLast {
            it is ContentRow.BubbleMessageRow && !it.partWrapper.isAdminOrAltParticipant
        }
    }
    val latestBubbleRow = if (latestBubbleRowIndex >= 0) {
        // The cast holds because indexOfLast matched only a BubbleMessageRow.
        contentRowsMinusStreaming[latestBubbleRowIndex] as ContentRow.BubbleMessageRow
    } else {
        null
    }
    // Serves both as the list's anchoredTitle and as the test for isLastBubble on each row.
    val latestBubbleRowKey = latestBubbleRow?.key

    // Saveable so it survives recreation; the code here only ever sets it to true.
    var hasStreamingFinished by rememberSaveable { mutableStateOf(false) }
    // Looks at the newest row from the admin side and asks whether it came from the bot (a
    // FinAnswerRow or a bot bubble); false when there is no such row.
    val isLastAnswerFromBot = remember(contentRowsMinusStreaming) {
        val lastRow = contentRowsMinusStreaming.lastOrNull {
            it is ContentRow.FinAnswerRow ||
                (it is ContentRow.BubbleMessageRow && it.partWrapper.isAdminOrAltParticipant)
        }
        lastRow != null &&
            (lastRow is ContentRow.FinAnswerRow || (lastRow as ContentRow.BubbleMessageRow).partWrapper.isFromBot())
    }
    // Shown only while nothing streams, and then in one of two cases. One is that the bot is
    // typing. The other is that the list ends with the user's latest bubble, the reply before it
    // came from the bot, and a Fin stream has finished. For example, after a finished Fin answer,
    // a new user message as the last row brings the spacer in.
    val showAnchorSpacer = !isStreamingActive &&
        (
            (
                isLastAnswerFromBot && hasStreamingFinished && latestBubbleRowIndex >= 0 &&
                    latestBubbleRowIndex == contentRowsMinusStreaming.lastIndex
                ) || agentTypingState != null
            )

    // Shared with LazyMessageListInternal, which fills it in; it survives row changes because it
    // is remembered without keys.
    val streamingCompleted = remember { mutableStateMapOf<String, Boolean>() }

    // Null when there is no footer and a spacer or stream slot is needed. With a footer, the extra
    // slots shift the index: five rows, footer at 4, and streaming active give 4 + 1 = 5.
    // Otherwise it is the last row index, which is -1 for an empty list.
    val streamingIndex = remember(contentRowsMinusStreaming, footerRowIndex, showAnchorSpacer, isStreamingActive) {
        if (footerRowIndex >= contentRowsMinusStreaming.size && (showAnchorSpacer || isStreamingActive)) {
            null
        } else {
            val extraSlots = (if (isStreamingActive) 1 else 0) + (if (showAnchorSpacer) 1 else 0)
            if (footerRowIndex < contentRowsMinusStreaming.size) {
                contentRowsMinusStreaming.lastIndex + extraSlots
            } else {
                contentRowsMinusStreaming.lastIndex
            }
        }
    }

    val previousItemGap = remember(contentRowsMinusStreaming, footerRowIndex) {
        // Picks the gap from the row just before the footer, or from the last row when there is no
        // footer. With the footer at index 0, getOrNull returns null and the default gap is used.
        if (contentRowsMinusStreaming.getOrNull(footerRowIndex - 1) is ContentRow.TicketStatusRow ||
            contentRowsMinusStreaming.getOrNull(footerRowIndex - 1) is ContentRow.MergedConversationRow
        ) {
            BigMessageGap
        } else {
            DefaultMessageGap
        }
    }

    // Rows at or after the footer are shifted past the anchor spacer and streaming slots.
    fun rowChildIndex(contentRowIndex: Int): Int {
        // For example, with both the spacer and streaming active and the footer at 3, row 3 maps
        // to child 5 while row 2 stays 2.
        val slotsBeforeFooter =
            (if (showAnchorSpacer) 1 else 0) +
                (if (isStreamingActive) 1 else 0)
        return if (contentRowIndex >= footerRowIndex) contentRowIndex + slotsBeforeFooter else contentRowIndex
    }

    // The box is the parent that lets the indicators below align to the bottom, over the list.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Gets only the filtered rows; the spacer, streaming and typing slots are placed by the
        // list from the indices computed above.
        LazyMessageListInternal(
            items = contentRowsMinusStreaming,
            state = state,
            anchoredTitle = latestBubbleRowKey,
            anchoredDescription = latestBubbleRow,
            showBottomSpacer = true,
            showAnchor = showAnchor,
            isFinAnswerAnchored = isFinAnswerAnchored,
            showAnchorSpacer = showAnchorSpacer,
            streamingIndex = streamingIndex,
            previousItemGap = previousItemGap,
            currentlyTypingState = agentTypingState,
            shouldShowTypingIndicator = isStreamingActive,
            streamingCompleted = streamingCompleted,
            rowChildIndex = { index -> rowChildIndex(index) },
            defaultItemContent = { index, item ->
                val hasNonChildStreamingBasedRowsAfter = contentRowsMinusStreaming
                    .subList(index, contentRowsMinusStreaming.size)
                    // Find the next content row that isn't a child of another
                    // e.g: [ *row_1, child_1, child_2, *row_2 ]
                    // for content row 1, the next content row is row_2, which isn't a child of another
                    .firstOrNull { !it.isChildContentRow }
                    ?.isStreamingBased == true

                ContentRowItem(
                    item = item,
                    streamingStateFlow = streamingStateFlow,
                    shouldShowTypingIndicator = isStreamingActive,
                    context = context,
                    onReplySuggestionClick = onReplySuggestionClick,
                    onReplyOptionClick = onReplyOptionClick,
                    onPartClick = onPartClick,
                    onFailedMediaUploadClick = onFailedMediaUploadClick,
                    onAttributeClick = onAttributeClick,
                    onLinkClick = onLinkClick,
                    onSourcesClick = onSourcesClick,
                    isLastBubble = item.key == latestBubbleRowKey,
                    onAnchorClick = onAnchorClick,
                    jumpToBottomButtonState = jumpToBottomButtonState,
                    onTicketClick = onTicketClick,
                    showMotionForStreamingText = index + 1 == footerRowIndex &&
                        hasNonChildStreamingBasedRowsAfter,
                    onRetryClick = onRetryClick,
                    onRowFinished = {
                        if (contentRowsMinusStreaming.lastOrNull() is ContentRow.FinAnswerRow) {
                            // Fires on any row's completion, but only takes effect while the list
                            // ends in a FinAnswerRow; that sets up showAnchorSpacer for a later
                            // user message.
                            hasStreamingFinished = true
                        }
                    },
                )
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Independent of jumpToBottomButtonState; this path scrolls the local LazyListState
        // directly instead of calling back.
        if (shouldShowNewMessagesButton) {
            NewMessageIndicator(
                onClick = { scrollToBottom(state, coroutineScope) },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
            )
        }
        // Nothing is drawn when the list is already at the bottom or no button state is given.
        jumpToBottomButtonState?.let { buttonState ->
            if (isAtBottom) return@let

            val jumpToBottomModifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)

            when (buttonState.variant) {
                // Shows the unread count; clicking passes the state's offset to the caller, which
                // does the scrolling.
                JumpToBottomButtonVariant.New -> {
                    NewMessageIndicator(
                        unreadCount = buttonState.unreadCount,
                        onClick = { onJumpToBottomClick(buttonState.offset) },
                        modifier = jumpToBottomModifier,
                    )
                }

                // Shows the avatar instead, with the same offset callback.
                JumpToBottomButtonVariant.Resume -> {
                    JumpToBottomButton(
                        avatarUrl = buttonState.avatarUrl,
                        onClick = { onJumpToBottomClick(buttonState.offset) },
                        modifier = jumpToBottomModifier,
                    )
                }
            }
        }
    }
}

/**
 * Renders with no rows and both flows idle, so no spacer or stream slot is added and
 * streamingIndex works out to -1.
 */
@IntercomPreviews
@Composable
private fun StreamingMessageListPreview() {
    IntercomTheme {
        StreamingMessageList(
            contentRows = emptyList(),
            streamingStateFlow = MutableStateFlow(null),
            isStreamingActiveFlow = MutableStateFlow(false),
        )
    }
}
