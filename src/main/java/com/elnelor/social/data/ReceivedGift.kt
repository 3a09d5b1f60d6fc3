/*
 * Holds one received gift decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * such as gift_code onto properties.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent reversed or sender_name keys decode as false and null.
 */
@Serializable
data class ReceivedGift(
    val id: String,
    @SerialName("gift_code") val giftCode: String,
    @SerialName("gift_name") val giftName: String,
    val quantity: Int,
    val coins: Long,
    val reversed: Boolean = false,
    @SerialName("sender_name") val senderName: String? = null
)
