/*
 * Serializable model of one chat message, carrying optional media, a reference card, a reply
 * preview, reaction counts and flags for editing and deleting for everyone.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the JSON; any other missing key, such as seq or
 * body, makes decoding fail.
 */
@Serializable
data class ChatMessage(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    val seq: Long,
    @SerialName("client_message_id") val clientMessageId: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("from_me") val fromMe: Boolean,
    val media: Media? = null,
    val reference: ContentCard? = null,
    @SerialName("reply_to_seq") val replyToSeq: Long? = null,
    @SerialName("reply_to") val replyTo: ReplyPreview? = null,
    val reactions: List<ReactionCount> = emptyList(),
    @SerialName("edited_at") val editedAt: String? = null,
    val deleted: Boolean = false,
    val version: Int = 0,
    @SerialName("can_edit") val canEdit: Boolean = false,
    @SerialName("can_delete_for_everyone") val canDeleteForEveryone: Boolean = false,
)
