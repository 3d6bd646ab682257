package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/**
 * It declares no properties, so it serializes to an empty JSON object.
 */
@Serializable
class TRInitPayload
