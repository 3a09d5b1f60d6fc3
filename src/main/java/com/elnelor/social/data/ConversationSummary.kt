/*
 * Describes one conversation entry decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto camelCase properties through SerialName.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and peer lack defaults, so input missing either one fails to decode, while any other
 * absent key falls back to zero, false or null.
 */
@Serializable
data class ConversationSummary(
    val id: String,
    val peer: PostAuthor,
    @SerialName("last_seq") val lastSeq: Long = 0,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("last_message_preview") val lastMessagePreview: String? = null,
    @SerialName("last_message_from_me") val lastMessageFromMe: Boolean = false,
    @SerialName("last_message_kind") val lastMessageKind: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    @SerialName("muted_until") val mutedUntil: String? = null,
    val unread: Long = 0,
    @SerialName("read_seq") val readSeq: Long = 0,
    @SerialName("peer_read_seq") val peerReadSeq: Long = 0,
)
