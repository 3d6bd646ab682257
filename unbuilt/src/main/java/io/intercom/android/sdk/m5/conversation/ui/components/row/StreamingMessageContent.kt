/*
 * Renders an in-progress streamed message from a StateFlow, and fades individual blocks in as they
 * appear. StreamingMessageContent collects the flow and draws nothing unless the state is
 * Streaming. Otherwise it hands the blocks from rememberRevealedBlocks, plus their caught-up flag,
 * to FinStreamingRow. StreamingRevealBlock wraps BlockView in an offscreen layer. In that layer an
 * appear alpha and a trailing gradient mask, each animated independently, are applied.
 */
package io.intercom.android.sdk.m5.conversation.ui.components.row

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.streaming.StreamingMessageState
import io.intercom.android.sdk.models.Avatar
import io.intercom.android.sdk.models.Metadata
import io.intercom.android.sdk.survey.block.BlockRenderData
import io.intercom.android.sdk.survey.block.BlockView
import io.intercom.android.sdk.ui.IntercomPreviews
import io.intercom.android.sdk.ui.theme.IntercomTheme
import kotlinx.coroutines.flow.StateFlow

/**
 * Width of the trailing fade mask, converted to pixels with the current density at composition.
 */
private val TrailingFadeWidth = 64.dp

@Composable
fun StreamingMessageContent(
    stateFlow: StateFlow<StreamingMessageState>,
    modifier: Modifier = Modifier,
    showTrailingEdge: Boolean = false,
) {
    val state by stateFlow.collectAsState()
    // Any state other than Streaming returns early, so nothing is composed for it.
    val streaming = state as? StreamingMessageState.Streaming ?: return

    // Keyed by the streaming message's uuid, and its isCaughtUp result becomes allBlocksRevealed
    // below.
    val revealed = rememberRevealedBlocks(
        streamingMessageId = streaming.uuid,
        blocks = streaming.blocks,
    )

    FinStreamingRow(
        blocks = revealed.blocks,
        streamingPart = streaming.streamingPart,
        modifier = modifier,
        isStreaming = true,
        allBlocksRevealed = revealed.isCaughtUp,
        showTrailingEdge = showTrailingEdge,
    )
}

/**
 * Renders a block through [BlockView], fading it in on first composition and, while
 * [showTrailingEdge] is set, masking its trailing edge with a fading gradient.
 */
@Composable
fun StreamingRevealBlock(
    blockRenderData: BlockRenderData,
    showTrailingEdge: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Filled by onSizeChanged and read at draw time to place the mask; it stays zero until first
    // measured, so the height check below skips masking.
    var blockSize by remember { mutableStateOf(IntSize.Zero) }
    var appeared by remember { mutableStateOf(false) }
    // The effect runs once after the first composition, so the alpha target flips from 0 to 1 and
    // the block animates in rather than appearing at full opacity.
    LaunchedEffect(Unit) { appeared = true }
    val blockAppearAlpha by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        label = "blockAppearAlpha",
    )
    // Animated so toggling showTrailingEdge eases the mask in or out instead of snapping.
    val trailingEdgeAlpha by animateFloatAsState(
        targetValue = if (showTrailingEdge) 1f else 0f,
        label = "trailingEdgeAlpha",
    )
    val density = LocalDensity.current
    val fadeWidthPx = with(density) { TrailingFadeWidth.toPx() }

    BlockView(
        blockRenderData = blockRenderData,
        modifier = modifier
            .onSizeChanged { blockSize = it }
            .graphicsLayer {
                // An offscreen layer makes the DstIn blend below act only on this block's own
                // pixels, not on whatever is drawn behind it.
                compositingStrategy = CompositingStrategy.Offscreen
                alpha = blockAppearAlpha
            }
            .drawWithContent {
                drawContent()
                val width = blockSize.width.toFloat()
                val height = blockSize.height
                // With density 2, the fade width is 128px; for a 400px-wide block the gradient
                // then runs from x=272 to 400. At trailingEdgeAlpha 1, its end is fully
                // transparent, so the right edge fades out completely.
                if (trailingEdgeAlpha > 0f && height > 0) {
                    // DstIn keeps the content only where the gradient is opaque.
                    val fadeStart = width - fadeWidthPx
                    val gradient = Brush.horizontalGradient(
                        0f to Color.White,
                        1f to Color.White.copy(alpha = 1f - trailingEdgeAlpha),
                        startX = fadeStart,
                        endX = width,
                    )
                    drawRect(
                        brush = gradient,
                        topLeft = Offset(fadeStart, 0f),
                        size = Size(fadeWidthPx, height.toFloat()),
                        blendMode = BlendMode.DstIn,
                    )
                }
            },
    )
}

@IntercomPreviews
@Composable
private fun StreamingMessageContentPreview() {
    IntercomTheme {
    }
}

/**
 * Sample sender metadata with a single initials-only avatar, for use in previews.
 */
internal val previewMetadata = Metadata(
    name = "Fin",
    title = "AI Agent",
    timestamp = 1726738186L,
    avatars = listOf(Avatar.Builder().withInitials("F")),
)
