package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/**
 * With no properties, it serializes to an empty JSON object.
 */
@Suppress("unused")
@Serializable
class TROffer
