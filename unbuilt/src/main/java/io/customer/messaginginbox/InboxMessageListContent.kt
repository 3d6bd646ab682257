/*
 * Shows inbox messages as a scrolling list, drawing each one with JistView from the shared
 * templates and theme and following it with a thin divider. Per item, it reports the message as
 * shown, decodes its data once and tags each action with the message it came from.
 */
package io.customer.messaginginbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.customer.jist.JistActionEvent
import io.customer.jist.JistMode
import io.customer.jist.JistTemplate
import io.customer.jist.JistView
import io.customer.messaginginapp.inbox.jist.JistInboxMessage

import kotlinx.serialization.json.JsonObject

@Composable
internal fun InboxMessageListContent(
    modifier: Modifier,
    renderable: List<JistInboxMessage>,
    onMessageShown: (JistInboxMessage) -> Unit,
    templates: Map<String, List<JistTemplate>>,
    theme: JsonObject,
    onMessageAction: (JistInboxMessage, JistActionEvent) -> Unit,
    dividerColor: Color,
) {
    LazyColumn(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = LIST_VERTICAL_PADDING)) {
        // Keying by queueId ties remembered values and effects to a message rather than a
        // position, so reordering doesn't mix them up; LazyColumn requires these keys to be
        // unique.
        items(count = renderable.size, key = { renderable[it].queueId }, contentType = { null }) { index ->
            val message = renderable[index]
            // Restarts only when queueId changes, but an item scrolled out and back in is composed
            // again, so onMessageShown can fire more than once per message.
            LaunchedEffect(message.queueId) {
                onMessageShown(message)
            }
            // Decoding runs again only when message is no longer equal to the one remembered.
            val decodedData = remember(message) { InboxJistDecoder.decodeData(message) }
            JistView(
                jistName = message.type,
                templates = templates,
                data = decodedData,
                theme = theme,
                mode = JistMode.Auto,
                stringProvider = remember { { iso, name -> InboxJistDecoder.formatRelativeDate(iso, name) } },
                onAction = remember(onMessageAction, message) { { event -> onMessageAction(message, event) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = ITEM_VERTICAL_PADDING),
            )
            // A 1dp divider drawn under every item, including the last one.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(dividerColor),
            )
        }
    }
}
