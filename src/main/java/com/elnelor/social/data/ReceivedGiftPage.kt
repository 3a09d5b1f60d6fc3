/*
 * Decodes one page of received gifts; summary is required, while absent items or next_cursor keys
 * become an empty list and null.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceivedGiftPage(
    val summary: GiftSummary,
    val items: List<ReceivedGift> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null
)
