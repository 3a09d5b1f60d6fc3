package com.elnelor.social.live

/** Gözüken bir hediye satırı. */
data class GiftShown(
    val key: String,
    val senderName: String,
    val giftCode: String,
    val giftName: String,
    val quantity: Int,
    val fromMe: Boolean
)
