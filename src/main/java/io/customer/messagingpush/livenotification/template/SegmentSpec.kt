package io.customer.messagingpush.livenotification.template

/** Per-segment render styling. [length] is the segment's width on the bar. */
internal data class SegmentSpec(
    val length: Int,
    val color: Int? = null
)
