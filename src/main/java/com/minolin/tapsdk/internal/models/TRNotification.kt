package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/**
 * Having no properties, this encodes as an empty JSON object.
 */
@Serializable
internal class TRNotification
