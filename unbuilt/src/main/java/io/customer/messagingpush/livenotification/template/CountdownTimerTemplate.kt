package io.customer.messagingpush.livenotification.template

import android.content.Context
import io.customer.messagingpush.livenotification.LiveNotificationBranding
import org.json.JSONObject

/**
 * Live Notification countdown timer template.
 *
 * Renders a header, a title, an optional status message and, when the payload carries a future
 * `endTime`, the end time in milliseconds for a countdown.
 */
internal object CountdownTimerTemplate : LiveNotificationTemplate {
    override val name = TemplateRegistry.COUNTDOWN_TIMER

    override fun render(
        context: Context,
        data: JSONObject,
        branding: LiveNotificationBranding?,
        smallIcon: Int,
        fallbackTintColor: Int?
    ): TemplateRenderResult? {
        val header = data.optStringNonEmpty("header")
        val title = data.optStringNonEmpty("title") ?: ""
        // The middle line is optional for a countdown — it can be an empty string.
        val description = data.optStringNonEmpty("statusMessage") ?: ""
        // Only a future endTime is passed on; a past or absent one leaves the end time null.
        val endTimeMillis = data.optEpochSecondsAsMillis("endTime")

        // A blank or missing title yields no result at all, even when a header, status message or
        // end time is present.
        if (title.isBlank()) return null

        // Checked against the device clock at render time; an end time equal to now counts as
        // past.
        val hasFutureEndTime = endTimeMillis != null && System.currentTimeMillis() < endTimeMillis

        // Branding's accent color wins; the fallback tint applies only when branding or its color
        // is null.
        return TemplateRenderResult(
            title = title,
            description = description,
            header = header,
            iconBitmap = null,
            accentColor = branding?.accentColor ?: fallbackTintColor,
            useBigText = false,
            flexHorizontalSelectedSegment = false,
            selectedSegmentPosition = 0,
            totalNumberOfSegments = 0,
            segments = emptyList(),
            points = emptyList(),
            currentStepIndex = null,
            null,
            null,
            // Only a running future countdown carries the end time.
            endTimeMillis = endTimeMillis.takeIf { hasFutureEndTime },
            null
        )
    }
}
