/*
 * Serializable record of a request id, a list of conversation ids and a nullable body, using
 * snake_case JSON keys for the first two.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareInput(
    @SerialName("client_request_id") val request: String,
    @SerialName("conversation_ids") val conversations: List<String>,
    val body: String?
)
