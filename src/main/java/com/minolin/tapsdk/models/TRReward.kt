/*
 * Reward decoded from snake_case JSON keys. Every field defaults to null, so a reward with only
 * transaction_identifier and reward_amount still decodes.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRReward(
    @SerialName("transaction_identifier") val transactionIdentifier: String? = null,
    @SerialName("placement_tag") val placementTag: String? = null,
    @SerialName("currency_name") val currencyName: String? = null,
    @SerialName("reward_amount") val rewardAmount: Int? = null,
    @SerialName("payout_event") val payoutEvent: String? = null
)
