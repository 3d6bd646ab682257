package io.customer.messagingpush.livenotification.template

import io.customer.messagingpush.livenotification.LiveNotificationType

/**
 * Maps a template identifier string from the push payload to the corresponding
 * [LiveNotificationTemplate] implementation.
 */
internal object TemplateRegistry {

    // Template identifiers come from `LiveNotificationType`.
    val SEGMENTS = LiveNotificationType.SEGMENTS.identifier
    val COUNTDOWN_TIMER = LiveNotificationType.COUNTDOWN_TIMER.identifier

    /**
     * Matching is exact and case-sensitive; a null or unrecognised identifier returns null rather
     * than a default template.
     */
    fun find(name: String?): LiveNotificationTemplate? = when (name) {
        SEGMENTS -> SegmentsTemplate
        COUNTDOWN_TIMER -> CountdownTimerTemplate
        else -> null
    }
}
