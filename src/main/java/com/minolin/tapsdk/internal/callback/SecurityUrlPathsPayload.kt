/*
 * Holds URL paths decoded from the url_paths key; null when the key is absent.
 */
package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecurityUrlPathsPayload(
    @SerialName("url_paths")
    val urlPaths: Array<String>? = null
)
