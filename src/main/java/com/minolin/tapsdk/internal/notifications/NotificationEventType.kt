/*
 * Each event pairs a topic name with a shorter event name; both strings are sent as they stand, so
 * changing an entry's values changes what is tracked.
 */
package com.minolin.tapsdk.internal.notifications

/**
 * Analytics events of the offer notifications, sent through [NotificationUtils.trackEvent].
 */
internal enum class NotificationEventType(val topicName: String, val eventName: String) {
    SEEN("notification_seen", "seen"),
    CLICKED("notification_clicked", "clicked"),
    EXPIRED("notification_expired", "expired"),
    DISABLED_IN_APP("notification_disabled_in_app", "disabled_in_app"),
    DISABLED_IN_SYSTEM_SETTINGS("notification_disabled_in_system_settings", "disabled_in_system_settings"),
}
