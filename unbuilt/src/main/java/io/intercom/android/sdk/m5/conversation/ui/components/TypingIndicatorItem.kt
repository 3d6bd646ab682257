/*
 * Renders the typing indicator as a list item that fades in and out, and writes its measured
 * height into tailHeights under "fin_thinking", the same map the streaming item writes to and
 * anchorScroll clears.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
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
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.states.CurrentlyTypingState
import io.intercom.android.sdk.m5.conversation.states.TypingIndicatorType
import io.intercom.android.sdk.m5.conversation.ui.components.row.TypingIndicator

@Composable
internal fun LazyItemScope.TypingIndicatorItem(
    injectedTopGap: Dp,
    botTypingState: CurrentlyTypingState?,
    tailHeights: SnapshotStateMap<String, Int>,
) {
    // The top gap sits outside animateItem, the 16dp horizontal padding sits inside it, and
    // onSizeChanged comes last, so the stored height leaves out the gap. With placementSpec null,
    // only fading is animated, not position changes. A null typing state falls back to a non-Fin
    // ADMIN indicator.
    TypingIndicator(
        modifier = Modifier
            .padding(top = injectedTopGap)
            .animateItem(
                fadeInSpec = spring(stiffness = Spring.StiffnessMediumLow),
                placementSpec = null,
                fadeOutSpec = spring(stiffness = Spring.StiffnessMediumLow),
            )
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .onSizeChanged(remember {
                { size: IntSize -> tailHeights["fin_thinking"] = size.height }
            }),
        typingState = botTypingState
            ?: CurrentlyTypingState(isFin = false, type = TypingIndicatorType.ADMIN),
        dotSize = 36.dp,
    )
}
