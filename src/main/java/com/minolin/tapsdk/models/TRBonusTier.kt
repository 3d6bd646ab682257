/*
 * Describes one bonus tier as serializable data whose fields are all nullable.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null; status is mutable and keyed by its property name.
 */
@Serializable
data class TRBonusTier(
    @SerialName("tier_number")
    val tierNumber: Int? = null,
    @SerialName("completes_needed")
    val completesNeeded: Int? = null,
    @SerialName("reward_amount")
    val rewardAmount: Float? = null,
    var status: String? = null
)
