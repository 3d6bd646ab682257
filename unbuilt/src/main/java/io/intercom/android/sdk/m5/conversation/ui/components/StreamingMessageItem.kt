/*
 * Renders the streaming reply as a full-width bubble below a top gap, and writes its measured
 * height into tailHeights under "streaming_message" each time its size changes.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import io.intercom.android.sdk.m5.conversation.streaming.StreamingMessageState
import io.intercom.android.sdk.m5.conversation.ui.components.row.StreamingMessageContent
import kotlinx.coroutines.flow.StateFlow

@Composable
internal fun LazyItemScope.StreamingMessageItem(
    injectedTopGap: Dp,
    streamingStateFlow: StateFlow<StreamingMessageState>,
    tailHeights: SnapshotStateMap<String, Int>,
) {
    // onSizeChanged comes after the top padding, so the stored height leaves out injectedTopGap.
    // The remembered lambda keeps one callback instance across recompositions.
    StreamingMessageContent(
        streamingStateFlow = streamingStateFlow,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = injectedTopGap)
            .onSizeChanged(remember {
                { size: IntSize -> tailHeights["streaming_message"] = size.height }
            }),
        showBubble = true,
    )
}
