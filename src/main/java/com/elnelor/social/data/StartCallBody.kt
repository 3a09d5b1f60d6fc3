package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of placing a call; kind is "audio" or "video". */
@Serializable
internal data class StartCallBody(
    @SerialName("conversation_id") val conversationId: String,
    val kind: String,
)
