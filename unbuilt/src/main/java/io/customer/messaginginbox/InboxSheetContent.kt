/*
 * Fills a column, typically a sheet body, with the inbox list at full width and height. It reads
 * the current UI state from the given State and lowers the caller's shared sheetExpanded flag when
 * a message is navigated to.
 */
package io.customer.messaginginbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun ColumnScope.InboxSheetContent(
    controller: VisualInboxController,
    colors: InboxColors,
    fonts: Map<String, FontFamily>,
    stateDelegate: State<VisualInboxUiState>,
    sheetExpanded: MutableState<Boolean>,
) {
    // Reading through the delegate here means a change in state recomposes this function.
    val state by stateDelegate
    InboxListContent(
        controller = controller,
        state = state,
        colors = colors,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        fonts = fonts,
        onMessageNavigated = { sheetExpanded.value = false },
    )
}
