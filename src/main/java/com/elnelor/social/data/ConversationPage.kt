package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded from snake_case JSON; a missing next_cursor gives null and a missing unread count gives
 * zero.
 */
@Serializable
data class ConversationPage(
    val items: List<ConversationSummary>,
    @SerialName("next_cursor") val nextCursor: String? = null,
    // Number of conversations (not messages) with unread messages.
    @SerialName("unread_conversations") val unreadConversations: Long = 0,
)
