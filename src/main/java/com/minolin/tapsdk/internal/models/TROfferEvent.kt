package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/**
 * It carries no properties; its serialized form is an empty object.
 */
@Suppress("unused")
@Serializable
class TROfferEvent
