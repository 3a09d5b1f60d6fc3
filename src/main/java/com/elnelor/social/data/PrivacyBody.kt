package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire keys come from SerialName, so renaming properties keeps the JSON.
 */
@Serializable
internal data class PrivacyBody(
    // Both flags are required; seen is left out when null.
    @SerialName("is_private") val isPrivate: Boolean,
    @SerialName("accept_pending") val acceptPending: Boolean,
    val seen: Boolean? = null,
)
