package io.customer.messagingpush.livenotification.template

import android.graphics.Color
import org.json.JSONObject

/** JSONObject.optString returns the literal "null" when the value is JSON null. Avoid that. */
internal fun JSONObject.optStringNonEmpty(key: String): String? {
    if (isNull(key)) return null
    val s = optString(key)
    return if (s.isNullOrEmpty()) null else s
}

/**
 * Parse a `#RRGGBB` / `#AARRGGBB` / `RRGGBB` color from [key]. Returns null if the key is missing,
 * empty, or unparseable.
 */
internal fun JSONObject.optColorInt(key: String): Int? {
    val raw = optStringNonEmpty(key) ?: return null
    // Color.parseColor needs the leading '#', so bare hex like "FF0000" gets one.
    val normalized = if (raw.startsWith("#")) raw else "#$raw"
    return try {
        Color.parseColor(normalized)
    } catch (_: IllegalArgumentException) {
        null
    }
}

/**
 * Read a `<key>` timestamp as **epoch seconds** from [JSONObject.optLong] and return it in
 * **milliseconds**.
 *
 * Returns null when the key is missing, zero, or negative.
 */
internal fun JSONObject.optEpochSecondsAsMillis(key: String): Long? {
    val seconds = optLong(key)
    // optLong yields 0 for a missing or unparseable value, so zero is treated as absent.
    if (seconds <= 0L) return null
    // For example, 1_700_000_000 seconds becomes 1_700_000_000_000 ms.
    return seconds * 1_000L
}
