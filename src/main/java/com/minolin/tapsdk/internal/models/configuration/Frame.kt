/*
 * Serializable optional float size and position; x and y stay mutable after decoding.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class Frame(
    val height: Float? = null,
    val width: Float? = null,
    var x: Float? = null,
    var y: Float? = null
)
