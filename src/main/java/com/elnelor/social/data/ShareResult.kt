/*
 * Serializable per-conversation outcome; message and error default to null, so decoded JSON may
 * omit either field.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareResult(
    @SerialName("conversation_id") val conversationId: String,
    val message: ChatMessage? = null,
    val error: String? = null
)
