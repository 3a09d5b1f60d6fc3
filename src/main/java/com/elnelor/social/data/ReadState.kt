package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `{ "read_seq": 42, "unread_conversations": 0 }`. */
@Serializable
public data class ReadState(
    @SerialName("read_seq") public val readSeq: Long,
    @SerialName("unread_conversations") public val unreadConversations: Long,
)
