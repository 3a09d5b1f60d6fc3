/*
 * Serializable record pairing a gift's code and name with a quantity and coin count, mapping the
 * snake_case keys gift_code and gift_name to camelCase properties.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields have no defaults, so decoding fails if any key is missing.
 */
@Serializable
data class GiftTotal(
    @SerialName("gift_code")  val giftCode: String,
    @SerialName("gift_name")  val giftName: String,
    val quantity:             Long,
    val coins:                Long
)
