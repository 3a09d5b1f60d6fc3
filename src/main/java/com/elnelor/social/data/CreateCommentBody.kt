/*
 * Carries a comment's body text and a required client request id, which is serialized under the
 * key client_request_id.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateCommentBody(
    val body: String,
    @SerialName("client_request_id") val clientRequestId: String
)
