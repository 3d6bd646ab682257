/*
 * Holds the inbox UI state, which starts not loading, hidden with the reason "not loaded", empty
 * and with zero unopened; isVisible and templatesJson are both derived from visibility.
 */
package io.customer.messaginginbox

import io.customer.messaginginapp.inbox.data.InboxVisibility
import io.customer.messaginginapp.inbox.jist.JistInboxMessage

data class VisualInboxUiState(
    val loading: Boolean = false,
    val visibility: InboxVisibility = InboxVisibility.Hidden("not loaded"),
    val messages: List<JistInboxMessage> = emptyList(),
    val unopenedCount: Int = 0
) {
    val isVisible: Boolean
        get() = visibility is InboxVisibility.Visible

    /**
     * Null whenever visibility is not Visible.
     */
    val templatesJson: String?
        get() = (visibility as? InboxVisibility.Visible)?.templatesJson
}
