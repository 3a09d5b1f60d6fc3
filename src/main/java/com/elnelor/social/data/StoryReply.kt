package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of a story reply; the client request id lets a retry reuse the first attempt. */
@Serializable
data class StoryReply(
    @SerialName("client_request_id") val clientRequestId: String,
    val body: String,
)
