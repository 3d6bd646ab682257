package io.customer.messagingpush.livenotification.template

/**
 * A point on the progress bar at [position], with an optional [color].
 */
internal data class PointSpec(
    val position: Int,
    val color: Int? = null
)
