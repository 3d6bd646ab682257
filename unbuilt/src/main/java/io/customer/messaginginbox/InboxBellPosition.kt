/*
 * Maps corner-name strings to Compose alignments, resolving each by exact raw match.
 */
package io.customer.messaginginbox

import androidx.compose.ui.Alignment

/**
 * Bell corner placement; unknown raw values fall back to [BottomRight].
 */
internal enum class InboxBellPosition(val raw: String) {
    BottomRight("bottom-right"),
    BottomLeft("bottom-left"),
    TopRight("top-right"),
    TopLeft("top-left"),
    ;

    /**
     * End and Start follow layout direction, so in right-to-left layouts the "right" entries sit
     * on the left.
     */
    val alignment: Alignment
        get() = when (this) {
            BottomRight -> Alignment.BottomEnd
            BottomLeft -> Alignment.BottomStart
            TopRight -> Alignment.TopEnd
            TopLeft -> Alignment.TopStart
        }

    companion object {
        /**
         * The match is case-sensitive, so null, unknown text or "Top-Left" all yield BottomRight.
         */
        fun resolve(raw: String?): InboxBellPosition =
            entries.firstOrNull { it.raw == raw } ?: BottomRight
    }
}
