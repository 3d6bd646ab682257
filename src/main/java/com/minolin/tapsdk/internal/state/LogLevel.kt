/*
 * Both enums are indexed or sent by ordinal, so reordering their entries changes what each value
 * means.
 */
package com.minolin.tapsdk.internal.state

/**
 * Indexed by the page's log_level.
 */
enum class LogLevel {
    NONE,
    ERROR,
    WARNING,
    INFO,
    DEBUG
}

/**
 * Sent by ordinal in captureSdkEvent.
 */
enum class EventType {
    LOG,
    ERROR
}
