/*
 * Holds one decoded page of WalletEntry items.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty list and a null next_cursor.
 */
@Serializable
data class WalletEntryPage(
    val items: List<WalletEntry> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
