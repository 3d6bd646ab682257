package com.minolin.tapsdk.internal.notifications

import kotlinx.serialization.json.JsonBuilder

/** Configures Kotlinx Serialization JSON parsing rules used by the notification payloads. */
internal class JsonConfigurator private constructor() : (JsonBuilder) -> Unit {
    /**
     * Enables `ignoreUnknownKeys`.
     *
     * @param builder Target [JsonBuilder] that this configurator populates.
     */
    override fun invoke(builder: JsonBuilder) {
        // Unknown keys are ignored, so payloads with extra fields still decode instead of
        // throwing.
        builder.ignoreUnknownKeys = true
    }

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    companion object {
        /** Shared instance used when constructing notification JSON helpers. */
        val instance = JsonConfigurator()
    }
}
