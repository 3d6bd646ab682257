/*
 * Supplies a JsonBuilder setup that makes decoding skip unknown keys instead of failing.
 */
package com.minolin.tapsdk.internal

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigBuilder {
    val defaultJsonConfig: (JsonBuilder.() -> Unit) = {
        ignoreUnknownKeys = true
    }
}
