/*
 * Optional corner radius, decoded with the custom LayerSerializer; an absent value is null.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable(with = LayerSerializer::class)
data class Layer(val cornerRadius: Float? = null)
