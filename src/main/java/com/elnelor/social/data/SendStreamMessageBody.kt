package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of a live stream chat message. */
@Serializable
internal data class SendStreamMessageBody(
    val body: String,
    @SerialName("client_message_id") val clientMessageId: String,
)
