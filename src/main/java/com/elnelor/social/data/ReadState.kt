package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `{ "read_seq": 42, "unread_conversations": 0 }`. */
@Serializable
data class ReadState(
    @SerialName("read_seq") val readSeq: Long,
    @SerialName("unread_conversations") val unreadConversations: Long,
)
