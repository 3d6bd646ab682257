/*
 * A serializable named toggle whose is_enabled key maps to isEnabled. If that key is absent, the
 * toggle decodes as enabled.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRSdkFeatureToggle(
    val name: String? = null,
    @SerialName("is_enabled")
    var isEnabled: Boolean = true
)
