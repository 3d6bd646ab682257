/*
 * Requested content height, never null, decoded by DialogDimensionsSerializer; DialogStateListener
 * scales it by density.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable(with = DialogDimensionsSerializer::class)
data class DialogDimensions(val height: Float)
