/*
 * Serializable payload holding a gift code, quantity, price version and idempotency key, with
 * snake_case serial names for three of the four fields.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendGiftBody(
    @SerialName("gift_code") val giftCode: String,
    val quantity: Int,
    @SerialName("price_version") val priceVersion: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
)
