/*
 * Describes one survey decoded from snake_case JSON keys; every field defaults to null, so keys
 * missing from the input decode without error.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The sale, hot-tile and category fields are var and can be reassigned after decoding, while the
 * first four fields stay fixed.
 */
@Serializable
data class   TRSurvey(
    @SerialName("survey_identifier") val surveyId: String? = null,
    @SerialName("length_in_minutes") val lengthInMinutes: Int? = null,
    @SerialName("reward_amount") val rewardAmount: Float? = null,
    @SerialName("currency_name") val currencyName: String? = null,
    @SerialName("is_sale") var isSale: Boolean? = null,
    @SerialName("sale_end_date") var saleEndDate: String? = null,
    @SerialName("sale_multiplier") var saleMultiplier: Float? = null,
    @SerialName("pre_sale_reward_amount") var preSaleRewardAmount: Float? = null,
    @SerialName("is_hot_tile") var isHotTile: Boolean? = null,
    @SerialName("category") var category: String? = null
)
