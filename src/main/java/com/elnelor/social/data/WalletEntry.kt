/*
 * Models one wallet record decoded by kotlinx.serialization from snake_case JSON.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent gift_code or quantity decode as null; the other fields are required.
 */
@Serializable
data class WalletEntry(
    val id: String,
    val kind: String,
    val delta: Long,
    @SerialName("balance_after") val balanceAfter: Long,
    @SerialName("gift_code") val giftCode: String? = null,
    val quantity: Int? = null,
    @SerialName("created_at") val createdAt: String,
)
