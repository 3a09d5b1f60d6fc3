/*
 * Carries post text, its visibility and a list of media inputs, plus a nullable client request id
 * serialized as client_request_id.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreatePostBody(
    val body: String,
    val visibility: Visibility,
    val media: List<PostMediaInput>,
    @SerialName("client_request_id") val clientRequestId: String?
)
