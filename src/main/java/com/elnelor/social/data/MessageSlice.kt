/*
 * Models one page of chat messages from JSON, mapping snake_case keys to paging and read-sequence
 * fields that default when missing.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageSlice(
    val items: List<ChatMessage>,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("last_seq") val lastSeq: Long = 0,
    @SerialName("read_seq") val readSeq: Long = 0,
    @SerialName("peer_read_seq") val peerReadSeq: Long = 0,
)
