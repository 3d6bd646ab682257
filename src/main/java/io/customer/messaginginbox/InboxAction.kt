package io.customer.messaginginbox

/**
 * Action attached to an inbox message, with an optional target URL.
 */
internal sealed interface InboxAction {
    val url: String?

    data class PerformAction(override val url: String?) : InboxAction
    /**
     * OpenUrl and Deeplink always carry a URL; PerformAction and Unknown may have none, and
     * Dismiss never does.
     */
    data class OpenUrl(override val url: String) : InboxAction
    data class Deeplink(override val url: String) : InboxAction
    object Dismiss : InboxAction {
        override val url: String?
            get() = null
    }
    data class Unknown(override val url: String?) : InboxAction
}
