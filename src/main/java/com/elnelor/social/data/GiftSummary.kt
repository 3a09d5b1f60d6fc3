/*
 * Decodes a gift summary from JSON: trial flag, total quantity, total coins and per-gift totals.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing by_gift key decodes as an empty list.
 */
@Serializable
data class GiftSummary(
    @SerialName("is_trial")       val isTrial: Boolean,
    @SerialName("total_quantity") val totalQuantity: Long,
    @SerialName("total_coins")    val totalCoins: Long,
    @SerialName("by_gift")        val byGift: List<GiftTotal> = emptyList(),
)
