package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bir hediye olayı. `fromMe=true` → hediye bendendi; alan gelmezse `false` kabul edilir.
 */
@Serializable
data class GiftEvent(
    val id: String,
    val seq: Long,
    @SerialName("gift_code") val giftCode: String,
    @SerialName("gift_name") val giftName: String,
    val quantity: Int,
    val sender: PostAuthor,
    @SerialName("from_me") val fromMe: Boolean = false,
)
