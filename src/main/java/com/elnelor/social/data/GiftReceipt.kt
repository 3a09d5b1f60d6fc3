/*
 * Decodes a gift result from JSON, mapping the snake_case keys gift_id and balance_after onto
 * camelCase properties.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiftReceipt(
    @SerialName("gift_id")       val giftId: String,
    val seq: Long,
    val total: Long,
    @SerialName("balance_after") val balanceAfter: Long,
)
