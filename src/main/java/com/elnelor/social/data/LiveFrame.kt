package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One server frame of the live socket; type says which of the optional fields it carries. */
@Serializable
internal data class LiveFrame(
    val type: String,
    @SerialName("conversation_id") val conversationId: String? = null,
    val message: ChatMessage? = null,
    val seq: Long? = null,
    val typing: Boolean? = null,
    @SerialName("expires_in_ms") val expiresInMs: Long? = null,
    val reactions: List<ReactionCount>? = null,
    val call: CallInfo? = null,
    @SerialName("call_id") val callId: String? = null,
    val signal: CallSignal? = null,
    @SerialName("unread_conversations") val unreadConversations: Long? = null,
    @SerialName("read_seq") val readSeq: Long? = null,
)
