/*
 * Carries a title and a required client request id, which is serialized under the key
 * client_request_id.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateStreamBody(
    val title: String,
    @SerialName("client_request_id") val clientRequestId: String
)
