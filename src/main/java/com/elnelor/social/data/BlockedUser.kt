package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One account the signed-in user has blocked. */
@Serializable
data class BlockedUser(
    val username: String,
    @SerialName("display_name") val displayName: String,
)
