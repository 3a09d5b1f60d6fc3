package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Number of conversations with unread messages. */
@Serializable
data class UnreadConversations(@SerialName("unread_conversations") val unreadConversations: Long)
