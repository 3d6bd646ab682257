/*
 * Groups optional frame, layer and scrolling settings; missing keys stay null.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationWebView(
    val frame: Frame? = null,
    val layer: Layer? = null,
    val scrolling: Int? = null,
)
