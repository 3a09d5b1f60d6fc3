package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Frame sent on the live socket while typing in a conversation. */
@Serializable
data class TypingFrame(
    val type: String,
    @SerialName("conversation_id") val conversationId: String,
    val typing: Boolean,
)
