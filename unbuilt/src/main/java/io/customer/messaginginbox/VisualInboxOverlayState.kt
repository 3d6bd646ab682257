/*
 * Turns a raw action event into a typed InboxAction by reading string fields from its JSON data
 * object. resolveInboxAction combines the lower-cased behavior with a value taken from "action",
 * else "url". The other readers expose the action name and a dismiss flag.
 */
package io.customer.messaginginbox

import io.customer.jist.JistActionEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

private const val OPEN_DEEPLINK_BEHAVIOR = "opendeeplink"

private const val OPEN_URL_BEHAVIOR = "openurl"

private const val PERFORM_ACTION_BEHAVIOR = "performaction"

private const val DISMISS_BEHAVIOR = "dismiss"

private const val DISMISS_ACTION_NAME = "dismiss"

private const val DISMISS_URL = "#dismiss"

/**
 * Maps a raw [JistActionEvent] into a typed Inbox [InboxAction].
 */
internal fun resolveInboxAction(event: JistActionEvent): InboxAction {
    val behavior = actionBehavior(event)?.lowercase()
    // Blank values become null, so an "openurl" behavior with a value of "  " resolves to
    // Unknown(url = null).
    val value = actionValue(event)?.takeIf { it.isNotBlank() }

    // Dismiss takes priority, and any one of these three signals is enough, so behavior "openurl"
    // with value "#dismiss" still dismisses.
    if (behavior == DISMISS_BEHAVIOR ||
        event.name == DISMISS_ACTION_NAME ||
        value == DISMISS_URL
    ) {
        return InboxAction.Dismiss
    }

    return when (behavior) {
        OPEN_URL_BEHAVIOR -> value?.let { InboxAction.OpenUrl(it) }
            ?: InboxAction.Unknown(url = null)
        OPEN_DEEPLINK_BEHAVIOR -> value?.let { InboxAction.Deeplink(it) }
            ?: InboxAction.Unknown(url = null)
        // Unlike the URL and deeplink cases, PerformAction is built even when the value is null.
        PERFORM_ACTION_BEHAVIOR -> InboxAction.PerformAction(url = value)
        else -> InboxAction.Unknown(url = value)
    }
}

/**
 * Only JSON strings count; a number or boolean stored under the key yields null.
 */
private fun JsonObject.stringField(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun actionValue(event: JistActionEvent): String? {
    val obj = event.data as? JsonObject ?: return null
    // "action" wins over "url" when both are strings.
    return obj.stringField("action") ?: obj.stringField("url")
}

internal fun actionBehavior(event: JistActionEvent): String? =
    (event.data as? JsonObject)?.stringField("behavior")

internal fun actionName(event: JistActionEvent): String? =
    (event.data as? JsonObject)?.stringField("name") ?: event.name

internal fun actionDismissFlag(event: JistActionEvent): Boolean {
    val element = (event.data as? JsonObject)?.get("dismiss") as? JsonPrimitive ?: return false
    // Accepts either a JSON boolean true or the string "true"; anything else, including a missing
    // key, is false.
    return element.booleanOrNull == true ||
        (element.isString && element.content == "true")
}
