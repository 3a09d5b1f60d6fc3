package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire keys come from SerialName, so renaming properties keeps the JSON.
 */
@Serializable
private data class PrivacyBody(
    // Both fields are required.
    @SerialName("is_private") val isPrivate: Boolean,
    @SerialName("accept_pending") val acceptPending: Boolean,
)
