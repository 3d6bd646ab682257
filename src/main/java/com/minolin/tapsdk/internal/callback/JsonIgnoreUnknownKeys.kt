/*
 * Configures a JSON builder so unknown keys are ignored during decoding.
 */
package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.json.JsonBuilder

object JsonIgnoreUnknownKeys : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
