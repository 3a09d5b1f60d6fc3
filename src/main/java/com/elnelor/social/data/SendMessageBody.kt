/*
 * Serializable payload holding message text and a client message id, plus an optional media id and
 * reply sequence that both default to null when omitted.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendMessageBody(
    val body: String,
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("reply_to_seq") val replyToSeq: Long? = null,
)
