/*
 * Holds one placement's details, decoded from JSON by kotlinx.serialization, with each snake_case
 * key mapped to a nullable property.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON that lacks any of these keys still decodes. The sale
 * and bonus bar fields are var and can change after decoding. The first four are fixed.
 */
@Serializable
data class TRPlacementDetails(
    @SerialName("name")
    val name: String? = null,

    @SerialName("content_type")
    val contentType: String? = null,

    @SerialName("currency_name")
    val currencyName: String? = null,

    @SerialName("is_sale")
    val isSale: Boolean? = null,

    @SerialName("sale_type")
    var saleType: String? = null,

    @SerialName("sale_end_date")
    var saleEndDate: String? = null,

    @SerialName("sale_multiplier")
    var saleMultiplier: Float? = null,

    @SerialName("sale_display_name")
    var saleDisplayName: String? = null,

    @SerialName("sale_tag")
    var saleTag: String? = null,

    @SerialName("bonus_bar_progress")
    var bonusBarProgress: TRBonusBarProgress? = null
)
