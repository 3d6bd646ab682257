/*
 * Serializable pairing of an afId with conversion data whose values are all strings.
 */
package com.renbenix

import kotlinx.serialization.Serializable

@Serializable
data class ConversionPayload(
    val afId: String,
    val data: Map<String, String>
)
